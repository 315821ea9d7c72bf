/*
 * Shows the signed-in user's picture and name in a list row and, when the row is tapped, opens the
 * content behind a sup link for one id. The static create method inflates the layout. The
 * constructor wires both click targets and subscribes to the shared profile loader, whose refresh
 * later calls bindProfile.
 */
package app.sup;

import com.belsatro.sdk.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.content.BelsatroContentClickListener;
import app.resources2.CacheHelpers;
import app.resources2.ResourceIds;

import com.belsatro.sdk.db.realm.model.user.BelsatroMyProfile;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;

public class SupProfileHolder extends RecyclerView.ViewHolder {

    private final String supId;

    private final BelsatroModifiableImageView imageView;
    private final TextView nameView;

    private SupProfileHolder(View view, String supId) {
        super(view);
        this.supId = supId;
        this.imageView = view.findViewById(R.id.sup_profile_image);
        this.nameView = view.findViewById(R.id.sup_profile_name);
        view.findViewById(R.id.sup_profile_open).setOnClickListener(this::openSupport);
        view.findViewById(R.id.sup_profile_card).setOnClickListener(this::openSupport);

        // Subscribing in the constructor fills the row as soon as the loader delivers, before any
        // adapter binds it.
        subscribeProfile();
    }

    public static SupProfileHolder create(Context context, String supId) {
        int resId = R.layout.sup_profile_view;
        // No parent is given, so the inflated view is not attached anywhere yet.
        View root = LayoutInflater.from(context).inflate(resId, null, false);
        return new SupProfileHolder(root, supId);
    }

    private void bindProfile(BelsatroMyProfile profile) {
        // A null profile leaves the previous image and name in place.
        if (profile == null) {
            return;
        }
        profile.getImageChooser().loadInto(imageView);
        nameView.setText(profile.getFullName());
    }

    private void openSupport(View view) {
        // The id becomes the last path part of the link; a null supId becomes the text "null".
        String link = String.format("belsatro://sup/%s", supId);
        BelsatroContentClickListener.fromLink(link).openContent();
    }

    private void subscribeProfile() {
        CacheHelpers.myProfileLoader()
            .setDataListener(profile -> bindProfile((BelsatroMyProfile) profile))
            .refresh();
    }
}
