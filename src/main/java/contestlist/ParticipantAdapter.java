package contestlist;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.db.realm.model.contest.SubResultGroup;
import com.belsatro.sdk.util.adapter.PagedGridAdapter;
import com.belsatro.sdk.util.view.contest.skin.BelsatroParticipantView;

import java.util.ArrayList;
import java.util.List;

import app.core.BelsatroSettings;
import app.request.ApiService;
import contest.request.FetchParticipantsRequest;
import support.DefaultViewHolder;

/**
 * The participants of a contest under the contest's header views: a grid of participant cards, or
 * a ranking with one result row per participant. While the contest has more participants to
 * load, a footer row at the end fetches the next page when it is shown.
 */
public class ParticipantAdapter extends PagedGridAdapter {

    /**
     * orderResultsByField of addParticipant: 1 is the ranking, any other value the grid.
     */
    private static final int ORDER_RANKING = 1;
    private static final int TYPE_GRID = 1;
    private static final int TYPE_RANKING = 2;

    private final List<View> headers = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private View footerView;
    private String requestedNextToken;
    private BelsatroContestData contestData;
    private String contestKey;
    private SubResultGroup subResultGroup;
    private OnSubGroupSelectedListener onSubGroupSelectedListener;

    /**
     * Told when the sub-result group that the ranking shows changes; null for the whole contest.
     */
    public interface OnSubGroupSelectedListener {
        void onSubGroupSelected(String subGroupId);
    }

    public ParticipantAdapter(Activity activity) {
        super(activity);
    }

    public GridLayoutManager createLayoutManager(Context context, int columnCount) {
        return createGridLayout(context, columnCount);
    }

    public void setContestData(BelsatroContestData contestData) {
        this.contestData = contestData;
    }

    public void setContestKey(String contestKey) {
        this.contestKey = contestKey;
    }

    public void setOnSubGroupSelectedListener(OnSubGroupSelectedListener listener) {
        this.onSubGroupSelectedListener = listener;
    }

    /**
     * The ranking then shows the sub-group's color. The listener hears of a change after the
     * current update has finished.
     */
    public void setSubResultGroup(SubResultGroup subResultGroup) {
        String oldId = this.subResultGroup != null ? this.subResultGroup.getSub_group_id() : null;
        String newId = subResultGroup != null ? subResultGroup.getSub_group_id() : null;
        this.subResultGroup = subResultGroup;
        if (!TextUtils.equals(oldId, newId) && onSubGroupSelectedListener != null) {
            OnSubGroupSelectedListener listener = onSubGroupSelectedListener;
            mainHandler.post(() -> listener.onSubGroupSelected(newId));
        }
    }

    /**
     * Removes the participants; headers and the footer stay.
     */
    public void clearParticipants() {
        clearData();
    }

    /**
     * Adds the participant after the ones added before, ahead of the footer.
     */
    public void addParticipant(BelsatroContestParticipant participant, int orderResultsByField) {
        int position = getEntryCount();
        if (footerView != null) {
            int footerPosition = indexOfEntry(findEntryById(footerView.hashCode()));
            if (footerPosition >= 0) {
                position = footerPosition;
            }
        }
        int viewType = orderResultsByField == ORDER_RANKING ? TYPE_RANKING : TYPE_GRID;
        insertDataWithViewType(position, participant.getParticipant_key().hashCode(), participant, viewType);
    }

    /**
     * The participant at the index among the participants.
     */
    public Object getDataItem(int index) {
        int count = 0;
        for (int i = 0; i < getEntryCount(); i++) {
            Object data = getDataById(getEntryAt(i).getId());
            if (data != null) {
                if (count == index) {
                    return data;
                }
                count++;
            }
        }
        return null;
    }

    /**
     * Adds the view after the headers added before.
     */
    public void addHeader(View header) {
        insertHeader(headers.size(), header);
    }

    public void insertHeader(int index, View header) {
        if (header == null || headers.contains(header)) {
            return;
        }
        insertFullWidthViewAt(index, header);
        headers.add(Math.min(index, headers.size()), header);
    }

    public void clearHeaders() {
        for (View header : headers) {
            removeView(header);
        }
        headers.clear();
    }

    /**
     * Shows or hides the footer row at the end.
     */
    public void setFooterVisible(boolean visible) {
        if (footerView != null) {
            removeView(footerView);
        }
        if (!visible) {
            return;
        }
        if (footerView == null) {
            footerView = createLoadingView();
        }
        insertFullWidthViewAt(getEntryCount(), footerView);
    }

    /**
     * Ranking rows take the full width; grid cells one column.
     */
    @Override
    protected int getSpanSize(int pos) {
        if (getEntryCount() > 0 && getItemViewType(pos) == TYPE_RANKING) {
            return virtualCount;
        }
        return super.getSpanSize(pos);
    }

    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        BelsatroParticipantView participantView = new BelsatroParticipantView(parent.getContext());
        participantView.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ParticipantHolder(participantView);
    }

    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position, Object data) {
        BelsatroParticipantView participantView = (BelsatroParticipantView) viewHolder.itemView;
        BelsatroContestParticipant participant = (BelsatroContestParticipant) data;
        if (viewHolder.getItemViewType() == TYPE_RANKING) {
            // The rank is the place among the participants, from 1.
            participantView.setRunningNumber(String.valueOf(rankOf(participant)));
            participantView.setStyle(subGroupStyle());
            participantView.bindContest(contestData, participant, "result");
        } else {
            participantView.setRunningNumber(null);
            participantView.setStyle(null);
            participantView.bindContest(contestData, participant, gridSkin());
        }
    }

    /**
     * Showing the footer asks for the next page of participants, once per page.
     */
    @Override
    protected void bindViewHolderWithView(DefaultViewHolder holder, int position, View view) {
        super.bindViewHolderWithView(holder, position, view);
        if (view == null || view != footerView || TextUtils.isEmpty(contestKey)) {
            return;
        }
        String nextToken = BelsatroSettings.getCache().getNextToken(contestKey);
        if (nextToken == null || nextToken.equals(requestedNextToken)) {
            return;
        }
        requestedNextToken = nextToken;
        ApiService.getInstance().execute(new FetchParticipantsRequest(contestKey, nextToken, FetchParticipantsRequest.SortOrder.RUNNING_NUMBER));
    }

    private int rankOf(BelsatroContestParticipant participant) {
        int rank = 0;
        for (int i = 0; i < getEntryCount(); i++) {
            Object data = getDataById(getEntryAt(i).getId());
            if (data != null) {
                rank++;
                if (data == participant) {
                    return rank;
                }
            }
        }
        return rank;
    }

    /**
     * The contest's participant skin, or the default card.
     */
    private String gridSkin() {
        if (contestData != null && contestData.getContest_config() != null
                && !TextUtils.isEmpty(contestData.getContest_config().getParticipant_skin())) {
            return contestData.getContest_config().getParticipant_skin();
        }
        return "default";
    }

    private BelsatroStyle subGroupStyle() {
        if (subResultGroup == null || TextUtils.isEmpty(subResultGroup.getColor())) {
            return null;
        }
        BelsatroStyle style = new BelsatroStyle();
        style.setPrimary_color(subResultGroup.getColor());
        return style;
    }

    private static class ParticipantHolder extends RecyclerView.ViewHolder {
        ParticipantHolder(View itemView) {
            super(itemView);
        }
    }
}
