/*
 * Renders a list of sub-consent rows, each with a title, an optional expandable description and a
 * switch, and records every switch change in a per-adapter map keyed by sub-consent key. The paged
 * base adapter hands each item to bindItemViewHolder, which passes it to bindSubConsent.
 * bindSubConsent fills the texts and then calls ViewHolder.bind to set up the switch. bind first
 * applies the mandatory or default state, then reads any saved user consent from Realm
 * asynchronously and applies it if the holder still shows the same item. Switch listeners write
 * into the adapter's consentStates map, which callers read through getConsentStates.
 */
package app.consent;

import com.belsatro.sdk.R;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.consent.BelsatroSubConsentData;
import com.belsatro.sdk.db.realm.model.consent.BelsatroUserConsentData;
import com.belsatro.sdk.util.adapter.PagedGridAdapter;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.Realm;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import app.core.BelsatroSettings;

import app.log.Logger2;

import app.resources2.ResourceIds;

import util.StringUtils;

public class SubConsentAdapter extends PagedGridAdapter
{
    /**
     * Maps a sub-consent key to the Boolean switch state last seen for it; a later change to the
     * same key overwrites the earlier entry, and keys never toggled are absent.
     */
    private final Map consentStates;

    public SubConsentAdapter()
    {
        consentStates = new HashMap();
    }

    /**
     * A null item leaves the recycled row showing whatever it last displayed.
     */
    protected void bindSubConsent(ViewHolder viewHolder, int position, BelsatroSubConsentData subConsent)
    {
        if (subConsent == null)
        {
            return;
        }

        // Without a title the description is shown as the title
        String title = subConsent.getTitle();
        String description = null;
        // Example: title "Ads", description "Use data" gives title "Ads" and description "Use
        // data"; an empty title with description "Use data" gives title "Use data" and a null
        // description.
        if (!StringUtils.isNullOrEmpty(title))
        {
            description = subConsent.getDescription();
        }
        else
        {
            title = subConsent.getDescription();
        }

        // The arrow's visibility doubles as the flag that onRowClick reads to choose between
        // expanding the row and toggling the switch.
        if (StringUtils.isNullOrEmpty(description))
        {
            viewHolder.arrowIcon.setVisibility(View.INVISIBLE);
        }
        else
        {
            viewHolder.arrowIcon.setVisibility(View.VISIBLE);
        }

        BelsatroUtil.text(viewHolder.titleView).html(title);
        BelsatroUtil.text(viewHolder.descriptionView).html(description).makeLinksClickable();
        // Binding the switch comes last, after the texts and arrow state are in place.
        viewHolder.bind(subConsent);
    }

    @Override
    protected ViewHolder createItemViewHolder(ViewGroup viewGroup, int viewType)
    {
        return new ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.itemSubConsent, viewGroup, false));
    }

    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position, Object item)
    {
        // The base adapter supplies items as Object, so this adapter assumes every item is a
        // BelsatroSubConsentData.
        this.bindSubConsent((ViewHolder)viewHolder, position, (BelsatroSubConsentData)item);
    }

    /**
     * Returns the live map itself, so it reflects changes made after the call.
     */
    public Map getConsentStates()
    {
        return this.consentStates;
    }

    /**
     * Holds one row's views and the sub-consent it currently shows; the switch and row listeners
     * are attached once here and read that sub-consent when they fire.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        private final ImageView arrowIcon;
        private final Switch consentSwitch;
        private final TextView descriptionView;
        private final TextView titleView;
        /**
         * Replaced on each bind; the listeners and the asynchronous Realm result both compare
         * against it to tell which item the recycled row shows now.
         */
        private BelsatroSubConsentData subConsent;

        public ViewHolder(View view)
        {
            super(view);

            arrowIcon = (ImageView) view.findViewById(R.id.subConsentArrow);
            consentSwitch = (Switch) view.findViewById(R.id.subConsentSwitch);
            // CompoundButton fires this both for user taps and for setChecked calls made in bind
            // and applyConsent, whenever the checked state actually changes.
            consentSwitch.setOnCheckedChangeListener((compoundButton, isChecked) ->
            {
                ViewHolder.this.onConsentChanged(compoundButton, isChecked);
            });

            titleView = (TextView) view.findViewById(R.id.subConsentTitle);
            descriptionView = (TextView) view.findViewById(R.id.subConsentDescription);
            // The whole row is clickable, not only the switch.
            view.setOnClickListener((clickedView) ->
            {
                ViewHolder.this.onRowClick(clickedView);
            });
        }

        private void onConsentChanged(CompoundButton compoundButton, boolean isChecked)
        {
            RecyclerView.Adapter bindingAdapter = getBindingAdapter();
            // getBindingAdapter returns null once the holder is detached, so the instanceof test
            // also skips changes that arrive after detachment.
            if (subConsent != null && (bindingAdapter instanceof SubConsentAdapter))
            {
                Logger2.logDebug("SubConsentAdapter", "onConsentToggleChange() key[%s] isChecked[%s]", subConsent.getKey(), isChecked);
                ((SubConsentAdapter) bindingAdapter).consentStates.put(subConsent.getKey(), isChecked);
            }
        }

        private void onRowClick(View view)
        {
            // Rows without a description toggle the switch, others expand or collapse it
            if (this.arrowIcon.getVisibility() != View.VISIBLE)
            {
                Switch toggle = this.consentSwitch;
                if (toggle.isEnabled())
                {
                    toggle.setChecked(!toggle.isChecked());
                }
                return;
            }

            // 1 means the description is showing. Example: visible gives GONE and rotation 0,
            // hidden gives VISIBLE and rotation 180, so the arrow flips with each click.
            int i = this.descriptionView.getVisibility() == View.VISIBLE ? 1 : 0;
            this.descriptionView.setVisibility(i != 0 ? View.GONE : View.VISIBLE);
            this.arrowIcon.setRotation(i != 0 ? 0.0F : 180.0F);
        }

        /**
         * Tints the switch thumb and track from the style's primary color; with no style or no
         * primary color the switch keeps its existing tint.
         */
        private void applyStyleColors(BelsatroStyle belsatroStyle)
        {
            if (belsatroStyle == null || StringUtils.isNullOrEmpty(belsatroStyle.getPrimary_color()))
            {
                return;
            }

            int primaryColor = BelsatroUtil.color().hexToColor(belsatroStyle.getPrimary_color());
            int disabledColor = BelsatroSettings.getResourceColor(R.color.switchDisabledColor);
            int defaultColor = BelsatroSettings.getResourceColor(R.color.switchDefaultColor);
            int[] thumbColors = {disabledColor, primaryColor, defaultColor};
            // Disabled, checked and default states
            int[][] thumbStates = {new int[]{-16842910}, new int[]{16842912}, new int[0]};
            // ColorStateList picks the first state set that matches, so the empty set must stay
            // last as the fallback.
            ColorStateList thumbTint = new ColorStateList(thumbStates, thumbColors);
            int[] trackColors = new int[3];
            int[][] trackStates = {new int[]{-16842910}, new int[]{16842912}, new int[0]};
            // The track uses the same three states as the thumb, each color passed through
            // getDarkerColor with factor 0.9.
            trackColors[0] = BelsatroUtil.color().getDarkerColor(disabledColor, 0.9f);
            trackColors[1] = BelsatroUtil.color().getDarkerColor(primaryColor, 0.9f);
            trackColors[2] = BelsatroUtil.color().getDarkerColor(defaultColor, 0.9f);
            ColorStateList trackTint = new ColorStateList(trackStates, trackColors);
            consentSwitch.getThumbDrawable().setTintList(thumbTint);
            consentSwitch.getTrackDrawable().setTintList(trackTint);
        }

        /**
         * Returns the saved flag for the first user consent record with this key, or null when
         * none exists, so no managed Realm object leaves the transaction.
         */
        private static Boolean findConsent(String key, Realm realm)
        {
            final BelsatroUserConsentData userConsentData = realm.where(BelsatroUserConsentData.class).equalTo("consentKey", key).findFirst();
            if (userConsentData == null)
            {
                return null;
            }

            return userConsentData.isConsent();
        }

        /**
         * Null means nothing is saved, so the default from bind stays; mandatory items stay
         * checked whatever was saved.
         */
        private void applyConsent(Boolean isConsent)
        {
            if (isConsent == null || (subConsent != null && subConsent.isMandatory()))
            {
                return;
            }

            this.consentSwitch.setChecked(isConsent);
        }

        /**
         * The Realm read runs asynchronously, so the holder may be rebound to another item before
         * the result arrives.
         */
        private void loadSavedConsent(String key)
        {
            BelsatroRealmHelper.<Boolean>read((realm) ->
            {
                return findConsent(key, realm);
            })
            .onResult((isConsent) ->
            {
                // Matching against the key captured at call time drops a stale result for an item
                // this row no longer shows.
                if (subConsent != null && Objects.equals(key, subConsent.getKey()))
                {
                    applyConsent(isConsent);
                }
            }).runTransactionAsync();
        }

        public void bind(BelsatroSubConsentData subConsent)
        {
            // Assigned before any setChecked call, so a listener fired by the calls below records
            // the state under the new item's key.
            this.subConsent = subConsent;
            if (subConsent == null)
            {
                return;
            }

            // Mandatory rows are forced on and locked; onRowClick also refuses to toggle a
            // disabled switch.
            if (subConsent.isMandatory())
            {
                this.consentSwitch.setChecked(true);
                this.consentSwitch.setEnabled(false);
            }
            else
            {
                this.consentSwitch.setChecked(this.subConsent.isDefaultSelected());
                this.consentSwitch.setEnabled(true);
            }

            applyStyleColors(this.subConsent.getStyle());
            // The saved value, if any, overrides the default set above once the asynchronous read
            // completes.
            loadSavedConsent(this.subConsent.getKey());
        }
    }
}
