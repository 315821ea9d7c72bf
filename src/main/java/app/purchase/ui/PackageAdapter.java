/*
 * Binds shop packages to rows of a paged grid, each row showing an action button and a price line.
 * bindItemViewHolder casts each item and hands it to bindPackage. bindPackage reads the package's
 * subscription period from the price provider and the active purchase from the session; both are
 * injected through setters and must be set before binding. The price line shows the saving against
 * the dearest monthly price among the shop's packages, and the current-plan label replaces it when
 * the package matches a subscription with access. Tapping the button passes the package to the
 * listener, if one is set.
 */
package app.purchase.ui;

import com.belsatro.sdk.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopPackage;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroSubscriptionData;
import com.belsatro.sdk.util.adapter.PagedGridAdapter;

import app.core.BelsatroSettings;
import app.resources2.ResourceIds;
import app.resources2.StringRes;

import shop.ShopCallbacks;
import shop.SubscriptionPeriod;

public class PackageAdapter extends PagedGridAdapter {

    /**
     * Supplies the shop for the discount baseline and the purchase data for the active-plan check.
     */
    private PurchaseSession session;
    private ShopFragment.PackageCallback listener;
    private ShopCallbacks priceProvider;

    /**
     * The clicked view is unused, and the tap is ignored while no listener is set.
     */
    private void onPackageClicked(final BelsatroShopPackage data, final View v) {
        if (listener != null) listener.onPackageChosen(data);
    }

    protected void bindPackage(PackageViewHolder viewHolder, int position, BelsatroShopPackage data) {
        // Binding stops before anything is drawn, including the click handler, while either
        // session or priceProvider is missing.
        if (session == null) return;

        if (priceProvider == null) return;
        SubscriptionPeriod subPeriod = priceProvider.getSubscriptionPeriod(data);
        // A package with no subscription period keeps its button text and price line as they were,
        // and only the active-purchase step below runs.
        if (subPeriod != null) {
            String price = subPeriod.getPeriodText();
            String title = subPeriod.getTitle();

            // Text
            viewHolder.getActionButton().setText(BelsatroSettings.getResourceString(R.string.packageTitleFormat, data.getTitle(), title, price));

            // Draw discount badge iff it is bigger than zero
            {
                final float monthlyPrice = PackageListFragment.getMonthlyPrice(subPeriod);
                // Recomputed on every bind by walking all of the shop's packages.
                final float maxMonthlyPrice = PackageListFragment.getMaxMonthlyPrice(session.getShop(), priceProvider);
                // Percent saved against the dearest monthly price: a 10.00 monthly price against a
                // 20.00 maximum gives round((1 - 0.5) * 100) = 50. The dearest package itself
                // gives 0, which hides the line.
                final int discountPercent = Math.round((1f - monthlyPrice / maxMonthlyPrice) * 100f);
                if (discountPercent > 0) {
                    // The format receives the title rewritten to the monthly price, the month
                    // word, the save prefix and the percent, in that order.
                    viewHolder.getPriceView().setText(BelsatroSettings.getResourceString(R.string.discountFormat, PackageListFragment.formatMonthlyPrice(subPeriod), BelsatroSettings.getResourceString(R.string.monthWord), BelsatroSettings.getResourceString(R.string.savePrefix), discountPercent));
                    viewHolder.getPriceView().setVisibility(View.VISIBLE);
                } else {
                    viewHolder.getPriceView().setVisibility(View.GONE);
                }
            }
        }

        // Show active purchase indicator
        BelsatroPurchaseData purchaseData = session.getPurchaseData();
        BelsatroSubscriptionData subscriptionData = null;
        if (purchaseData != null) subscriptionData = purchaseData.getSubscriptionData();
        // This runs after the discount step, so for a package the user holds with access, the
        // current-plan label replaces any discount text. The package's own key must be non-null,
        // because equals is called on it.
        if (purchaseData != null && subscriptionData != null && subscriptionData.isHas_sub_access() && data.getPackage_key().equals(purchaseData.getPackageKey())) {
            viewHolder.getActionButton().setActivated(true);
            viewHolder.getPriceView().setTextColor(BelsatroSettings.getContext().getResources().getColor(R.color.colorActive));
            viewHolder.getPriceView().setText(R.string.currentPlanLabel);
            viewHolder.getPriceView().setVisibility(View.VISIBLE);
        } else {
            // Only the colour is reset here, so text and visibility stay as the discount step left
            // them.
            viewHolder.getActionButton().setActivated(false);
            viewHolder.getPriceView().setTextColor(BelsatroSettings.getContext().getResources().getColor(R.color.colorInactive));
        }

        // Set on every bind so that a recycled holder's button points at the package it now shows.
        viewHolder.getActionButton().setOnClickListener(v -> onPackageClicked(data, v));
    }

    @NonNull @Override protected PackageViewHolder createItemViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        // Inflated without attaching, since the RecyclerView adds the row itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layoutPackageItem, parent, false);
        return new PackageViewHolder(itemView);
    }

    public void setPriceProvider(ShopCallbacks priceProvider) {
        this.priceProvider = priceProvider;
    }

    public void setSession(PurchaseSession session) {
        this.session = session;
    }

    public void setListener(ShopFragment.PackageCallback listener) {
        this.listener = listener;
    }

    @Override
    protected void bindItemViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position, final Object data) {
        // Items must be BelsatroShopPackage; anything else fails this cast.
        bindPackage((PackageViewHolder) holder, position, (BelsatroShopPackage) data);
    }

    /**
     * Looks up the button and price view once per inflated row, so each bind reuses them.
     */
    static class PackageViewHolder extends RecyclerView.ViewHolder {

        private final Button actionButton;
        private final TextView priceView;

        public PackageViewHolder(final View itemView) {
            super(itemView);

            actionButton = itemView.findViewById(R.id.actionButton);
            priceView = itemView.findViewById(R.id.priceView);
        }

        public Button getActionButton() {
            return actionButton;
        }

        public TextView getPriceView() {
            return priceView;
        }
    }

}
