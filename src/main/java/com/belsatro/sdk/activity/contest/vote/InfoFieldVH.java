/*
 * View holder for one participant info row showing an optional icon, a title and a value.
 * makeInfoFields inflates one row per info field of a participant, adds each row to the given
 * parent and fills it through updateContent, returning the holders in field order.
 */
package com.belsatro.sdk.activity.contest.vote;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.db.realm.model.contest.ParticipantInfoField;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

public class InfoFieldVH extends RecyclerView.ViewHolder {
    ImageView image;
    TextView title;
    TextView text;

    public InfoFieldVH(View itemView) {
        super(itemView);
        image = itemView.findViewById(R.id.participant_info_row_icon);
        title = itemView.findViewById(R.id.participant_info_row_title);
        text = itemView.findViewById(R.id.participant_info_row_text);
    }

    public static List<InfoFieldVH> makeInfoFields(BelsatroContestParticipant participant, ViewGroup parent) {
        List<InfoFieldVH> vhs = new ArrayList<>();

        RealmList<ParticipantInfoField> infoFields = participant.getInfo_fields();
        // With no fields the empty list is returned and parent is left untouched.
        if (infoFields == null || infoFields.isEmpty()) {
            return vhs;
        }

        for (int i = 0; i < infoFields.size(); i++) {
            ParticipantInfoField info = infoFields.get(i);
            InfoFieldVH vh = i < vhs.size() ? vhs.get(i) : null;
            if (vh == null) {
                // The row is inflated with the context from BelsatroSettings, not attached on
                // inflation, then appended to parent explicitly.
                vh = new InfoFieldVH(LayoutInflater.from(BelsatroSettings.getContext()).inflate(R.layout.participant_info_row, parent, false));
                parent.addView(vh.itemView);
            }
            // Each row is filled before its holder is added, so the returned list matches the
            // order of infoFields.
            vh.updateContent(info);
            vhs.add(vh);
        }
        return vhs;
    }

    public void updateContent(ParticipantInfoField info) {
        // A null field leaves the row's views as they were.
        if (info == null) return;

        BelsatroImageData icon = info.getIcon();
        // The icon is shown only when it exists and is_icon() is true; otherwise the ImageView is
        // hidden.
        boolean hasImage = icon != null && icon.is_icon();
        image.setVisibility(hasImage ? View.VISIBLE : View.GONE);
        if (hasImage) {
            info.getIcon().getImageChooser().to(image);
        }

        // The title is hidden when it is null or empty, while the value text is set
        // unconditionally.
        title.setVisibility(!TextUtils.isEmpty(info.getTitle()) ? View.VISIBLE : View.GONE);
        title.setText(info.getTitle());
        text.setText(info.getValue());
        QLog.d("infotext", "infofieldholder updated");
    }
}
