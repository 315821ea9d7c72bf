/*
 * Shows a clickable profile header with the signed-in user's avatar and full name, or a
 * placeholder for an anonymous or missing profile. The constructor inflates the layout, binds both
 * views and calls loadProfile, which refreshes the cached my-profile loader and hands each result
 * to showProfile; onResume repeats that load. The name colour comes from a style given through
 * setParentStyle, and applyTextColor runs both when the style is set and after a named profile is
 * shown, so the colour is applied whichever of the two arrives last. A tap opens the profile link
 * through the content click listener.
 */
package com.belsatro.sdk.activity.profile.user;

import com.belsatro.sdk.R;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;

import util.StringUtils;

import app.content.BelsatroContentClickListener;
import app.resources2.CacheHelpers;
import app.resources2.ResourceIds;
import app.resources2.StringRes;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.user.BelsatroMyProfile;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.BelsatroLifecycleFrameLayout;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;

public class BelsatroUserLoginAndProfileView extends BelsatroLifecycleFrameLayout {

    private BelsatroModifiableImageView avatarView;
    private TextView nameView;
    private BelsatroStyle parentStyle;

    public BelsatroUserLoginAndProfileView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.user_login_and_profile_view, this, true);
        avatarView = findViewById(R.id.profile_image);
        avatarView.setImageModifiers(1);
        nameView = findViewById(R.id.profile_name);
        setBackgroundResource(R.drawable.profile_view_background);
        setClickable(true);
        // Clicks anywhere on the view, not just on the avatar or name, open the profile.
        setOnClickListener(this::openProfile);
        // Runs last in initialisation, so both view fields are already bound and the null check in
        // loadProfile passes.
        loadProfile();
    }

    private void openProfile(View view) {
        new BelsatroContentClickListener().setLink("belsatro://studio/profile").openContent();
    }

    private void loadProfile() {
        // Lifecycle callback onResume calls this too, so skip it until both views are bound.
        if (nameView != null && avatarView != null) {
            // The listener casts each delivered object to BelsatroMyProfile, so the loader is
            // expected to yield only that type or null.
            CacheHelpers.myProfileLoader().setDataListener(setObj -> {
                BelsatroMyProfile profile = (BelsatroMyProfile) setObj;
                showProfile(profile);
            }).refresh();
        }
    }

    private void showProfile(BelsatroMyProfile profile) {
        // A null or anonymous profile gets the placeholder name and image, and the colour is not
        // reapplied here, so the name keeps whatever colour it had last.
        if (profile == null || profile.isAnonymous()) {
            nameView.setText(R.string.anonymous_profile_name);
            avatarView.setImageResource(R.drawable.default_profile_image);
        } else {
            profile.getImageChooser().loadInto(avatarView);
            nameView.setText(profile.getFullName());
            applyTextColor();
        }
    }

    // Picks a readable name colour from the parent style, falling back to black
    private void applyTextColor() {
        // Without a style nothing is changed, and the name keeps its current colour.
        if (parentStyle == null) return;

        String textColor = parentStyle.getText_color();
        String backgroundColor = parentStyle.getBackground_color();
        String primaryColor = parentStyle.getPrimary_color();
        int color;
        // Priority order: the contrast of the text colour, then the primary colour as is, then the
        // contrast of the background colour. For example, a style with an empty text colour and a
        // primary colour of red gives a red name.
        if (!StringUtils.isNullOrEmpty(textColor)) {
            int textColorInt = BelsatroUtil.color().hexToColor(textColor);
            color = BelsatroUtil.color().getContrastColor(textColorInt);
        } else if (!StringUtils.isNullOrEmpty(primaryColor)) {
            color = BelsatroUtil.color().hexToColor(primaryColor);
        } else if (!StringUtils.isNullOrEmpty(backgroundColor)) {
            int backgroundColorInt = BelsatroUtil.color().hexToColor(backgroundColor);
            color = BelsatroUtil.color().getContrastColor(backgroundColorInt);
        } else {
            color = Color.BLACK;
        }

        BelsatroUtil.text(nameView).textColor(color);
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        super.onResume(owner);
        // Reload on every onResume callback so the shown name and avatar follow the current profile.
        loadProfile();
    }

    /**
     * Recolours at once; nameView is bound in the constructor, so this is valid at any time after
     * construction.
     */
    public void setParentStyle(BelsatroStyle parentStyle) {
        this.parentStyle = parentStyle;
        applyTextColor();
    }
}
