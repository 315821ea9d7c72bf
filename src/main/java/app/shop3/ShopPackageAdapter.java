/*
 * Lists a contest's vote packages as a grid where at most one package can be selected, plus one
 * free-vote row whose countdown ticks every second. addPackage feeds each package in and tracks
 * the package with the highest price per vote, which bind uses as the reference for each package's
 * discount label. refreshPackages adds the free-vote row. createItemViewHolder and bindPackage
 * split rows by view type: type 1 gets the free-vote layout, any other type a package layout.
 * setContest, setParticipant and setShop belong before binding: the free-vote row skips binding
 * without a contest and participant, and price texts are set only when a shop is present.
 */
package app.shop3;

import com.belsatro.sdk.R;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.activity.video.BelsatroVideoView;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.db.realm.model.contest.RenewFreeVote;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShop;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopPackage;
import com.belsatro.sdk.util.adapter.PagedGridAdapter;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.Realm;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import app.core.BelsatroSettings;

import app.contest2.VoteService;

import app.shop2.ShopFragment;
import app.shop2.ShopMessageFormatter;

import app.resources2.ResourceIds;
import app.resources2.StringRes;

public class ShopPackageAdapter extends PagedGridAdapter {
    private BelsatroContestData contest;
    private BelsatroContestParticipant participant;
    private BelsatroShop shop;
    /**
     * When true, bindPackage leaves each package's selection badge and background as they are.
     */
    private boolean compact = false;
    /**
     * Price and vote count of the package with the highest price per vote seen so far; a vote
     * count of 0 means addPackage has not run yet.
     */
    private long bestVotesCount = 0L;
    private long bestPrice = 0L;

    public ShopPackageAdapter() {
        // At most one package is selected, and a click cannot clear the current selection.
        setMaxSelection(1);
        setDeselectable(false);
    }

    public static class FreeVoteViewHolder extends RecyclerView.ViewHolder {
        /**
         * Refreshes the countdown, then reposts itself one second later only while the cooldown is
         * active and the text is attached, so ticking stops when the row leaves the window.
         */
        private final Runnable countdownRunnable = new Runnable() {
            @Override
            public void run() {
                updateCountdown();
                if (cooldownActive && cooldownText.isAttachedToWindow()) {
                    cooldownText.postDelayed(this, 1000);
                }
            }
        };
        final TextView cooldownText;
        private final TextView buyText;
        private long cooldownEndTime;
        boolean cooldownActive = false;

        public FreeVoteViewHolder(View itemView) {
            super(itemView);
            buyText = itemView.findViewById(R.id.freeVoteButtonText);
            cooldownText = itemView.findViewById(R.id.freeVoteCountdown);
            // Ticking stops while detached, so a row that scrolls back in restarts it here.
            cooldownText.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    if (cooldownActive) cooldownText.postDelayed(countdownRunnable, 1000L);
                }
                @Override
                public void onViewDetachedFromWindow(View v) {}
            });
        }

        private void updateCountdown() {
            if (!cooldownActive) {
                return;
            }
            // Remaining time, clamped at zero; an end time of -1 (nothing stored) gives 0, so the
            // row unlocks at once.
            long millisUntilFinished = Math.max(cooldownEndTime - System.currentTimeMillis(), 0L);
            // The duration is read as a UTC time of day: 3 723 000 ms shows as 01:02:03.
            Calendar calendarFormat = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendarFormat.setTimeInMillis(millisUntilFinished);
            cooldownText.setText(String.format("%02d:%02d:%02d",
                calendarFormat.get(Calendar.HOUR_OF_DAY),
                calendarFormat.get(Calendar.MINUTE),
                calendarFormat.get(Calendar.SECOND)));

            // Unlocks once less than a second remains: with 600 ms left the seconds field is 0 and
            // the text already reads 00:00:00, so the button text matches the display.
            if (millisUntilFinished <= 0 || (millisUntilFinished <= 1000 && calendarFormat.get(Calendar.SECOND) == 0)) {
                itemView.setClickable(true);
                buyText.setText(R.string.freeVoteAvailable);
            } else {
                itemView.setClickable(false);
                buyText.setText(R.string.freeVoteCooldown);
            }
        }

        public void bindCooldown(BelsatroContestData contest, BelsatroContestParticipant participant) {
            // A countdown runs only when the contest has a free-vote renewal with a positive
            // cooldown; otherwise the text shows the renewal schedule instead.
            cooldownActive = contest.getRenew_free_vote() != null && contest.getRenew_free_vote().getCooldown() > 0;

            if (cooldownActive) {
                String k = contest.getContest_key();
                String partK = participant != null ? participant.getParticipant_key() : null;
                // Reads the next free-vote time for this contest and participant inside a Realm
                // read; a null result becomes -1.
                Long readData = BelsatroRealmHelper.read(r -> getCooldownReadEnd(k, partK, r)).getData();
                cooldownEndTime = readData != null ? readData : -1L;
                updateCountdown();
                // Starts the once-a-second ticking after showing the current value.
                cooldownText.postDelayed(countdownRunnable, 1000L);
            } else {
                Resources resources = cooldownText.getResources();
                RenewFreeVote freeVoteInfo = contest.getRenew_free_vote();
                if (freeVoteInfo != null) {
                    int daysBetweenVotes = freeVoteInfo.getDays_between();
                    Date timeOfDay = freeVoteInfo.getTime();
                    // Without a time of day the countdown text is not set here.
                    if (timeOfDay != null) {
                        String formattedTime = BelsatroUtil.time().timeFormatShort(timeOfDay);
                        // A one-day interval passes only the time to the plural; any other
                        // interval passes the day count first, then the time.
                        if (daysBetweenVotes == 1) {
                            cooldownText.setText(resources.getQuantityString(R.plurals.freeVoteRenewTime, daysBetweenVotes, formattedTime));
                        } else {
                            cooldownText.setText(resources.getQuantityString(R.plurals.freeVoteRenewTime, daysBetweenVotes, String.valueOf(daysBetweenVotes), formattedTime));
                        }
                    }
                }
            }
        }
    }

    private static Long getCooldownReadEnd(String k, String partK, Realm realm) {
        return VoteService.getNextFreeVoteTime(realm, k, partK);
    }

    /**
     * Keeps the package with the highest price per vote as the discount reference: with 100 for 10
     * votes stored, 150 for 20 (7.5 each) leaves it, while 300 for 20 (15 each) replaces it. Each
     * package's item id is its key's hash.
     */
    public void addPackage(BelsatroShopPackage shopPackage) {
        double pricePerVoteCurrent = shopPackage.getPrice() / (double) shopPackage.getGet_votes_count();
        if (this.bestVotesCount == 0 || pricePerVoteCurrent > this.bestPrice / (double) this.bestVotesCount) {
            this.bestPrice = shopPackage.getPrice();
            this.bestVotesCount = shopPackage.getGet_votes_count();
        }
        appendData(shopPackage.getPackage_key().hashCode(), shopPackage);
    }

    /**
     * Adds the free-vote row as an entry with no data; createItemViewHolder and bindPackage
     * recognise it by view type 1.
     */
    public void refreshPackages() {
        insertDataWithViewType(1, 1L, null, 1);
    }

    public boolean isCompact() {
        return compact;
    }

    /**
     * Inner class, so bind can read the adapter's shop, contest, participant and reference price.
     */
    class PackageViewHolder extends RecyclerView.ViewHolder {
        private final TextView pricePerVoteText;
        private final View rowBackground;
        private final View selectionBadge;
        private final TextView priceLabel;
        private TextView priceShortLabel;
        private final ImageView image;
        private final TextView votesText;
        private final TextView titleText;

        public PackageViewHolder(View itemView) {
            super(itemView);
            itemView.findViewById(R.id.packageSelectArea).setOnClickListener(v -> onSelectClicked(v));
            selectionBadge = itemView.findViewById(R.id.packageSelectionBadge);
            rowBackground = itemView.findViewById(R.id.packageBackground);
            image = itemView.findViewById(R.id.packageImage);
            priceShortLabel = itemView.findViewById(R.id.packagePriceShort);
            priceLabel = itemView.findViewById(R.id.packagePrice);
            votesText = itemView.findViewById(R.id.packageVotes);
            titleText = itemView.findViewById(R.id.packageTitle);
            pricePerVoteText = itemView.findViewById(R.id.packagePriceString);
        }

        private void clearTexts() {
            priceLabel.setText("");
            priceShortLabel.setText("");
            pricePerVoteText.setText("");
        }

        private void onSelectClicked(View v) {
            // Flips this row's selection by item id; the full redraw lets every other row update
            // its badge, since only one can be selected.
            onSelectionChange(!isSelected(getItemId()), getItemId());
            priceShortLabel.setSelected(true);
            ShopPackageAdapter.this.notifyDataSetChanged();
        }

        void setSelectionVisible(boolean visible) {
            selectionBadge.setVisibility(visible ? View.VISIBLE : View.GONE);
            // -1 is opaque white as a colour int, 0 is fully transparent.
            rowBackground.setBackgroundColor(visible ? -1 : 0);
        }

        void bind(BelsatroShopPackage shopPackage) {
            shopPackage.getImageChooser()
                .setPlaceholder(R.drawable.packageImagePlaceholder)
                .loadInto(image);
            votesText.setText(String.valueOf(shopPackage.getGet_votes_count()));
            titleText.setText(shopPackage.getTitle());
            long packagePrice = shopPackage.getPrice();
            if (packagePrice > 0) {
                double currentBestPrice = (double) bestPrice / bestVotesCount;
                double discount = packagePrice;
                String discountStr = "";
                // Percentage below the reference per-vote price, truncated by the cast: reference
                // 100/10 = 10, this package 150 for 20 votes gives 1 - 7.5/10 = 0.25, so 25. The
                // reference package gets 0 and no discount label.
                int discountPercentage = (int) ((1.0 - (discount / shopPackage.getGet_votes_count()) / currentBestPrice) * 100);
                if (discountPercentage > 0) {
                    discountStr = BelsatroSettings.getResourceString(R.string.discountLabel, discountPercentage) + " " + discountPercentage + "%";
                }
                priceLabel.setGravity(Gravity.CENTER);
                priceShortLabel.setGravity(Gravity.CENTER);
                double packPrice = discount / shopPackage.getGet_votes_count();
                // Per-vote price divided by 100 before formatPrice: 500 for 10 votes gives 50,
                // then 0.5.
                packPrice = packPrice / 100;
                ShopFragment.PlaceholderResolver formatter = new ShopMessageFormatter(shop, shopPackage).withContestData(contest).withParticipant(participant);
                if (shop != null) {
                    // The shop's currency template gets the formatted price at {price}, then "/"
                    // and the per-vote text; the formatter then resolves any placeholders left,
                    // using the shop, package, contest and participant.
                    String format = shop.getCurrency_template().replace("{price}", shop.formatPrice(packPrice))
                        + "/" + priceLabel.getResources().getString(R.string.perVote);
                    format = formatter.resolve(format);
                    if (TextUtils.isEmpty(discountStr)) {
                        priceLabel.setText(format);
                    } else {
                        priceLabel.setText(String.format("%s | %s", format, discountStr));
                    }
                    // The short label always joins price and discount with a space, so it ends in
                    // a space when there is no discount.
                    priceShortLabel.setText(String.format("%s %s", format, discountStr));
                    pricePerVoteText.setText(shopPackage.getPriceString(formatter, shop));
                }
            } else {
                // A price of zero or less blanks all three price texts.
                clearTexts();
            }
        }
    }

    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        final ViewGroup frameLayout = new FrameLayout(parent.getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                // Sizes every item to the 0.75 ratio that BelsatroVideoView.measureSize returns,
                // then measures again with exact specs.
                int[] measuredSize = BelsatroVideoView.measureSize(this, widthMeasureSpec, heightMeasureSpec, 0.75f);
                // The spec built from measuredSize[0] goes in as the first (width) argument of
                // super.onMeasure and measuredSize[1] as the height.
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(measuredSize[0], MeasureSpec.EXACTLY);
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(measuredSize[1], MeasureSpec.EXACTLY);
                super.onMeasure(heightMeasureSpec, widthMeasureSpec);
            }
        };
        // View type 1 is the free-vote row added by refreshPackages; every other type is a
        // package.
        if (1 != viewType) {
            frameLayout.addView(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.shopPackageItem, frameLayout, false));
            return new PackageViewHolder(frameLayout);
        }
        frameLayout.addView(LayoutInflater.from(parent.getContext()).inflate(R.layout.freeVoteItem, frameLayout, false));
        return new FreeVoteViewHolder(frameLayout);
    }

    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder holder, int position, Object data) {
        // The free-vote row carries null data, which its branch never reads.
        bindPackage(holder, position, (BelsatroShopPackage) data);
    }

    protected void bindPackage(RecyclerView.ViewHolder holder, int position, BelsatroShopPackage shopPackage) {
        int viewType = getItemViewType(position);
        if (viewType != 1) {
            PackageViewHolder packageHolder = (PackageViewHolder) holder;
            packageHolder.bind(shopPackage);
            if (!compact) {
                packageHolder.setSelectionVisible(isSelected(holder.getItemId()));
            }
        } else {
            FreeVoteViewHolder freeHolder = (FreeVoteViewHolder) holder;
            // Without both contest and participant the free-vote row gets no click listener and no
            // countdown.
            if (contest == null || participant == null) return;
            holder.itemView.setOnClickListener(v -> onFreeVoteClick(v));
            // Only updateCountdown makes the row clickable, once the cooldown has run out.
            holder.itemView.setClickable(false);
            freeHolder.bindCooldown(contest, participant);
        }
    }

    private void onFreeVoteClick(View view) {
        // Submits the vote without opening the shop, then redraws so the free-vote row rebinds and
        // reads its cooldown end again.
        VoteService.getInstance().submitVote(new VoteService.VoteRequest(contest.getContest_key(), participant.getParticipant_key()).setShowShop(false));
        notifyDataSetChanged();
    }

    public void setContest(BelsatroContestData contest) { this.contest = contest; }
    public void setParticipant(BelsatroContestParticipant participant) { this.participant = participant; }
    public void setCompact(boolean compact) { this.compact = compact; }
    public void setShop(BelsatroShop shop) { this.shop = shop; }
}
