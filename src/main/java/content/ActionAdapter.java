package content;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.util.view.navigation.BelsatroNavigationView;
import com.belsatro.sdk.util.view.navigation.NavigationButtonConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The action buttons of a screen, in the order they were added. The screen shows the only one in
 * its toolbar, or all of them in an overlay list, one navigation view per row. A row click does
 * the button's own action and then goes to the item click listener.
 */
public class ActionAdapter extends RecyclerView.Adapter<ActionAdapter.ActionViewHolder> {

    private final List<NavigationButtonConfig> items = new ArrayList<>();
    private View.OnClickListener itemClickListener;

    /**
     * Returns false, and changes nothing, for null or for a button whose key is already listed.
     * The caller refreshes the list.
     */
    public boolean addItem(NavigationButtonConfig config) {
        if (config == null) {
            return false;
        }
        for (NavigationButtonConfig item : items) {
            if (item.keyHash() == config.keyHash()) {
                return false;
            }
        }
        items.add(config);
        return true;
    }

    public NavigationButtonConfig getItem(int position) {
        return items.get(position);
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(View.OnClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public ActionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        BelsatroNavigationView view = new BelsatroNavigationView(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ActionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ActionViewHolder holder, int position) {
        holder.navigationView.setButtonConfig(items.get(position));
        holder.navigationView.setOnClickListener(itemClickListener);
    }

    public static class ActionViewHolder extends RecyclerView.ViewHolder {
        final BelsatroNavigationView navigationView;

        ActionViewHolder(BelsatroNavigationView view) {
            super(view);
            navigationView = view;
        }
    }
}
