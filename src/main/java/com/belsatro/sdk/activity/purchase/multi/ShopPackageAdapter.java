/*
 * Backs a single-choice grid of vote packages for a shop screen, with an optional extra tile that
 * casts a free vote. Packages are added through `add`, which also records the package with the
 * highest price per vote; each row measures its savings percentage against that baseline. The
 * shop, contest data and participant should be set before rows bind, or the price labels and
 * free-vote tile stay unfilled. Tapping a package row toggles its selection and rebinds every row,
 * unless selection is locked. The free-vote tile either counts down a cooldown once a second or
 * shows the renewal schedule.
 */
package com.belsatro.sdk.activity.purchase.multi;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.purchase.BelsatroShopFragment;
import com.belsatro.sdk.activity.purchase.ShopFormatter;
import com.belsatro.sdk.activity.video.BelsatroVideoView;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.db.realm.model.contest.RenewFreeVote;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShop;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopPackage;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ShopPackageAdapter extends AdvancedAbstractAdapter<BelsatroShopPackage, RecyclerView.ViewHolder> {

    /**
     * View type values: onCreateHolder and onBindRowHolder treat every type other than
     * TYPE_OUT_OF_FREE_VOTES as a package row.
     */
    public static final int TYPE_SHOP_PACKAGE = 0;
    public static final int TYPE_OUT_OF_FREE_VOTES = 1;

    private static final float ASPECT_RATIO = 0.75f;

    private BelsatroShop shop;
    /**
     * When true, row taps are ignored and binding skips the selected look, so a recycled holder
     * keeps whatever frame it last drew.
     */
    private boolean selectionLocked = false;
    /**
     * Vote count and price of the package with the highest price per vote added so far. A count of
     * zero means none has been added yet.
     */
    private long baselinePackageCount = 0;
    private long baselinePackagePrice = 0;

    /**
     * The free-vote tile needs both this and participant; if either is missing it binds with no
     * click handler and no text.
     */
    private BelsatroContestData contestData;
    private BelsatroContestParticipant participant;

    public ShopPackageAdapter() {
        // Limits the adapter to one selected package and turns off deselection.
        setMaxSelectCount(1);
        setDeSelectAllowed(false);
    }

    private void onOutOfFreeVotesClick(View view) {
        // Casts a vote for the participant in the contest without opening the shop, then rebinds
        // all rows so the tile reads the new cooldown end time.
        BelsatroVoteService.getInstance().setVote(
                new BelsatroVoteService.VoteOptions(contestData.getContest_key(), participant.getParticipant_key())
                        .setOpenShop(false));
        notifyDataSetChanged();
    }

    public void add(BelsatroShopPackage shopPackage) {
        // Price per vote: price 400 for 5 votes gives 80. The first package always becomes the
        // baseline, and a later one replaces it only if its unit price is strictly higher, so ties
        // keep the earlier package.
        double unitPrice = (double) shopPackage.getPrice() / (double) shopPackage.getGet_votes_count();
        if (baselinePackageCount == 0 || unitPrice > ((double) baselinePackagePrice / (double) baselinePackageCount)) {
            this.baselinePackagePrice = shopPackage.getPrice();
            this.baselinePackageCount = shopPackage.getGet_votes_count();
        }
        // The row id is the hash of the package key, so packages with equal keys share an id.
        this.add(shopPackage.getPackage_key().hashCode(), shopPackage);
    }

    public void addOutOfFreeVoteVH() {
        // Fixed id 1 with no item; the tile takes its data from setContestData and setParticipant
        // instead.
        add(1, null, TYPE_OUT_OF_FREE_VOTES);
    }

    public boolean isSelectionLocked() {
        return selectionLocked;
    }

    @Override
    protected RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        FrameLayout layout = new FrameLayout(parent.getContext()) {

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                // The tile measures once normally, then again using the width and height returned
                // for ASPECT_RATIO as exact sizes, so every tile keeps the same shape.
                int[] dim = BelsatroVideoView.getDimensFromRatio(this, widthMeasureSpec, heightMeasureSpec, ASPECT_RATIO);
                super.onMeasure(
                        MeasureSpec.makeMeasureSpec(dim[0], MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(dim[1], MeasureSpec.EXACTLY));
            }
        };
        RecyclerView.ViewHolder viewHolder;
        if (viewType != TYPE_OUT_OF_FREE_VOTES) {
            layout.addView(LayoutInflater.from(parent.getContext()).inflate(R.layout.belsatro_purchase_product_row, layout, false));
            viewHolder = new ShopPackageVH(layout);
        } else {
            layout.addView(LayoutInflater.from(parent.getContext()).inflate(R.layout.belsatro_shop_out_of_free_votes, layout, false));
            viewHolder = new OutOfFreeVotesVH(layout);
        }
        return viewHolder;
    }

    public void setContestData(BelsatroContestData contestData) {
        this.contestData = contestData;
    }

    public void setParticipant(BelsatroContestParticipant participant) {
        this.participant = participant;
    }

    public void setSelectionLocked(boolean selectionLocked) {
        this.selectionLocked = selectionLocked;
    }

    public void setShop(BelsatroShop shop) {
        this.shop = shop;
    }


    @Override
    protected void onBindRowHolder(final RecyclerView.ViewHolder holder, int position, BelsatroShopPackage item) {
        if (getItemViewType(position) != TYPE_OUT_OF_FREE_VOTES) {
            ShopPackageVH vh = (ShopPackageVH) holder;
            vh.update(item);
            if (isSelectionLocked() == false) {
                vh.setSelected(isSelected(holder.getItemId()));
            }
        } else {
            OutOfFreeVotesVH outOfFreeVotesVH = (OutOfFreeVotesVH) holder;
            if (contestData != null && participant != null) {
                holder.itemView.setOnClickListener(view -> onOutOfFreeVotesClick(view));
                // setOnClickListener makes the view clickable, so clickability is turned off again
                // here; only updateTime turns it back on, once the cooldown has run out.
                holder.itemView.setClickable(false);
                outOfFreeVotesVH.update(contestData, participant);
            }
        }
    }

    class ShopPackageVH extends RecyclerView.ViewHolder {

        private View clickView; // Transparent view for click
        private View goldFrame, innerFrame;
        private ImageView icon;
        private TextView unitCostText, titleText, descriptionText, bottomText, goldFrameUnitCostText;

        public ShopPackageVH(View itemView) {
            super(itemView);
            this.clickView = itemView.findViewById(R.id.belsatro_purchase_row_click_layout);
            clickView.setOnClickListener(view -> onRowClicked(view));
            this.goldFrame = itemView.findViewById(R.id.belsatro_purchase_row_gold_frame);
            this.innerFrame = itemView.findViewById(R.id.belsatro_purchase_row_inner_frame);
            this.icon = itemView.findViewById(R.id.belsatro_purchase_row_icon);
            this.goldFrameUnitCostText = itemView.findViewById(R.id.belsatro_purchase_row_top_gold_unit_cost_text);
            this.unitCostText = itemView.findViewById(R.id.belsatro_purchase_row_unit_cost_text);
            this.titleText = itemView.findViewById(R.id.belsatro_purchase_row_title_text);
            this.descriptionText = itemView.findViewById(R.id.belsatro_purchase_row_description_text);
            this.bottomText = itemView.findViewById(R.id.belsatro_purchase_row_bottom_text);
        }


        private void onRowClicked(View view) {
            if (isSelectionLocked()) {
                return;
            }
            // Toggle selection:
            onItemSelected(!isSelected(getItemId()), getItemId());
            goldFrameUnitCostText.setSelected(true);
            // Rebinding every row redraws the gold frame on all of them, so any row whose
            // selection changed is updated, not just the tapped one.
            notifyDataSetChanged();
        }

        private void handleFreeVoteConditions(BelsatroShopPackage shopPackage) {
            // Free packages show no unit cost, savings or package price; the icon, vote count and
            // title set in update stay.
            unitCostText.setText("");
            goldFrameUnitCostText.setText("");
            bottomText.setText("");
        }

        void setSelected(boolean selected) {
            goldFrame.setVisibility(selected ? View.VISIBLE : View.GONE);
            innerFrame.setBackgroundColor(selected ? Color.WHITE : Color.TRANSPARENT);
        }

        void update(BelsatroShopPackage shopPackage) {
            shopPackage.getImageChooser().setDefaultResource(R.drawable.belsatro_votes_large_package).to(icon);

            titleText.setText(String.valueOf(shopPackage.getGet_votes_count()));
            descriptionText.setText(shopPackage.getTitle());

            long price = shopPackage.getPrice();

            // Handle free vote packages
            if (price <= 0) {
                handleFreeVoteConditions(shopPackage);
                return;
            }

            // Calculate price difference with largest one
            double mostExpensiveUnitPrice = (double) baselinePackagePrice / (double) baselinePackageCount;
            // Savings against the baseline: with a baseline of 100 per vote, a package at 400 for
            // 5 votes (80 per vote) gives (1 - 80/100) * 100 = 20. The int cast truncates, so 19.9
            // shows as 19, and the baseline package itself gets 0.
            double costPerVote = (double) price / (double) shopPackage.getGet_votes_count();
            double percentageDifference = (1.0 - (costPerVote / mostExpensiveUnitPrice)) * 100.0;
            int percentageDifferenceRound = (int) percentageDifference;

            String percentageDifferenceText = "";
            // Only a positive saving produces text; otherwise the labels carry an empty savings
            // part.
            if (percentageDifferenceRound > 0) {
                int percentage = (int) percentageDifference;
                percentageDifferenceText = BelsatroSettings.getString(R.string.belsatro_save_money, percentage) + " " + percentage + "%";
            }

            unitCostText.setGravity(Gravity.CENTER);
            goldFrameUnitCostText.setGravity(Gravity.CENTER);
            // The unit price is divided by 100 before formatting, so 400 for 5 votes becomes 0.8.
            double unitPrice = ((double)price / (double)shopPackage.getGet_votes_count()) / 100.0;

            BelsatroShopFragment.WildcardFormatter shopFormatter = new ShopFormatter(shop, shopPackage)
                    .setContestData(contestData)
                    .setParticipant(participant);

            // Unit costs:
            if(shop != null) {
                // Puts the formatted unit price into the shop's currency template at {price}, then
                // appends "/" and the single-vote string before wildcard formatting. With no shop,
                // none of the three price texts is set.
                String shortPriceFormat = shop.getCurrency_template().replace("{price}", shop.formatPrice(unitPrice));
                String unitCostLabel = shopFormatter.format(shortPriceFormat
                        + "/" + unitCostText.getResources().getString(R.string.belsatro_single_vote));
                unitCostText.setText(String.format("%s | %s", unitCostLabel, percentageDifferenceText));
                goldFrameUnitCostText.setText(String.format("%s %s", unitCostLabel, percentageDifferenceText));

                // Package price:
                bottomText.setText(shopPackage.getPriceString(shopFormatter, shop));
            }
        }
    }

    public static class OutOfFreeVotesVH extends RecyclerView.ViewHolder {
        private static final long TIME_UPDATE_INTERVAL = (1000); // 1000ms
        private long cooldownEndTime;
        /**
         * True only when the contest's renew settings have a positive cooldown; it is recomputed
         * on every bind.
         */
        boolean cooldownMode;
        TextView timeView;
        private TextView titleTextView;
        private final Runnable timeUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                updateTime();
                // Re-posts itself every second only while in cooldown mode and attached, so the
                // loop stops once the row is detached or rebound without a cooldown.
                if(cooldownMode && timeView.isAttachedToWindow()) {
                    timeView.postDelayed(this, TIME_UPDATE_INTERVAL);
                }
            }
        };

        public OutOfFreeVotesVH(View itemView) {
            super(itemView);
            titleTextView = itemView.findViewById(R.id.belsatro_shop_out_of_free_votes_title_text);
            timeView = itemView.findViewById(R.id.belsatro_shop_out_of_free_votes_cooldown_time_view);
        }

        private void updateTime() {
            if(cooldownMode) {
                long diff = Math.max(cooldownEndTime - System.currentTimeMillis(), 0);

                // Reading the remaining milliseconds as a UTC time turns them into hours, minutes
                // and seconds. Only the hour of day is read, so 25 hours remaining shows as
                // 01:00:00.
                Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                c.setTimeInMillis(diff);

                String timeStr = String.format("%02d:%02d:%02d",
                        c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)
                );
                timeView.setText(timeStr);

                // The tile stays locked while a whole second or more remains. At 1500 ms it is
                // locked; at 800 ms the second field is 0, so it unlocks just as the display reads
                // 00:00:00.
                if(diff > 0 && (diff > 1000 || c.get(Calendar.SECOND) != 0)) {
                    itemView.setClickable(false);
                    titleTextView.setText(R.string.belsatro_out_of_free_votes);
                } else {
                    itemView.setClickable(true);
                    titleTextView.setText(R.string.belsatro_vote);
                }
            }
        }

        public void update(BelsatroContestData contestData, BelsatroContestParticipant participant) {
            cooldownMode = contestData.getRenew_free_vote() != null && contestData.getRenew_free_vote().getCooldown() > 0;
            if(cooldownMode) {
                String contestKey = contestData.getContest_key();
                String participantKey = participant != null ? participant.getParticipant_key() : null;

                // Reads this contest's and participant's cooldown end time from the Realm store;
                // participantKey is null when no participant is given.
                cooldownEndTime = (Long) BelsatroRealmHelper.read( realm ->
                        BelsatroVoteService.getCooldownEndTime(realm, contestKey, participantKey)
                ).getData();
                updateTime();
                // Draws the first value at once, then starts the once-a-second loop.
                timeView.postDelayed(timeUpdateRunnable, TIME_UPDATE_INTERVAL);
            }
            // Specific renew
            else {
                // Without a cooldown, the tile shows the renewal schedule instead; nothing is set
                // when there are no renew settings or no renewal time.
                Resources resources = timeView.getResources();
                RenewFreeVote renewSettings = contestData.getRenew_free_vote();
                if (renewSettings != null) {
                    int days = renewSettings.getDays_between();
                    Date time = renewSettings.getTime();
                    if (time != null) {
                        String timeStr = BelsatroUtil.time().timeFormatShort(time);
                        // For a one-day interval the plural string gets only the time; for any
                        // other interval it gets the day count as text, then the time.
                        if (days == 1) {
                            timeView.setText(resources.getQuantityString(R.plurals.belsatro_daily_renew, days, timeStr));
                        } else {
                            timeView.setText(resources.getQuantityString(R.plurals.belsatro_daily_renew, days, String.valueOf(days), timeStr));
                        }
                    }

                }
            }
        }
    }
}
