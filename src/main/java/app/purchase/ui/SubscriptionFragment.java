/*
 * Shows the session's active subscription on a purchase button and offers a refresh button.
 * updateContent reads the session's purchase data and finds the matching package and its period
 * through the inherited shopManager. From these it sets the visibility, text and enabled state of
 * both buttons. The purchase button hands the current package back to the listener, and the
 * refresh button calls the session's notifyUpdated. setSession and onResume each call
 * notifyViewCreated.
 */
package app.purchase.ui;

import com.belsatro.sdk.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopPackage;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroSubscriptionData;

import java.text.SimpleDateFormat;

import app.core.BelsatroSettings;
import app.resources2.ResourceIds;
import app.resources2.StringRes;
import app.shop2.ShopStatusFragment;
import app.ui2.BaseActivity;

import shop.SubscriptionPeriod;

public class SubscriptionFragment extends ShopStatusFragment {

    /**
     * Formats expiry dates as a two-digit day and month and a four-digit year, separated by dots.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    private Button purchaseButton;
    private ShopFragment.PackageCallback purchaseListener;
    private Button refreshButton;
    private PurchaseSession session;

    private void onPurchaseClicked(final View v) {
        BaseActivity activity = getBelsatroActivity();
        if (purchaseListener == null || activity == null) return;

        // The button is disabled before the checks, so after a tap it stays off even if nothing is
        // chosen. It comes back on only when updateContent reaches the non-renewing branch.
        purchaseButton.setEnabled(false);

        if (session == null) return;

        BelsatroPurchaseData purchaseData = session.getPurchaseData();
        if (purchaseData == null) return;

        // Chooses the package of the current purchase again, and does nothing if the session no
        // longer lists that key.
        BelsatroShopPackage packageData = session.findPackage(purchaseData.getPackageKey());
        if (packageData != null) purchaseListener.onPackageChosen(packageData);
    }

    private void onRefreshClicked(final View v) {
        if (session != null) session.notifyUpdated();
    }

    @Nullable @Override public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layoutSubscription, container, false);

        purchaseButton = rootView.findViewById(R.id.purchaseButton);
        refreshButton = rootView.findViewById(R.id.refreshButton);

        refreshButton.setOnClickListener(v -> onRefreshClicked(v));
        purchaseButton.setOnClickListener(v -> onPurchaseClicked(v));

        return rootView;
    }

    @Override protected void updateContent(final BelsatroScreenActivity activity, @Nullable final Bundle arguments) {
        // Relies on onCreateView having assigned both buttons. Without a session, shopManager or
        // purchase data, the buttons keep their earlier state.
        if (session == null || shopManager == null) return;

        BelsatroPurchaseData purchaseData = session.getPurchaseData();
        if (purchaseData == null) return;

        BelsatroSubscriptionData subscriptionData = purchaseData.getSubscriptionData();

        boolean isSubscribed = false;
        if (subscriptionData != null) isSubscribed = subscriptionData.hasAccess();

        // Shown only when the session has more than one package and the user is subscribed. With 3
        // packages and access it is visible, and with 1 package it is always gone.
        refreshButton.setVisibility(session.getPackages().size() > 1 ? (isSubscribed ? View.VISIBLE : View.GONE) : View.GONE);
        purchaseButton.setVisibility(isSubscribed ? View.VISIBLE : View.GONE);

        BelsatroShopPackage shopPackage = session.findPackage(purchaseData.getPackageKey());

        SubscriptionPeriod subPeriod = null;
        if (shopPackage != null) subPeriod = shopManager.getSubscriptionPeriod(shopPackage);

        String subPeriodString = null;
        if (subPeriod != null) subPeriodString = subPeriod.getTitle();

        // Disabled by default on each update, and only the non-renewing branch below enables it.
        // With no expiry date the text is left unchanged.
        purchaseButton.setEnabled(false);

        if (subscriptionData != null && subscriptionData.getExpiry_datetime() != null) {
            if (subscriptionData.isIs_auto_renew()) {
                // Within the grace period an auto-renewing plan is shown as expiring, with its
                // price. Otherwise it is shown as renewing on the expiry date, with the period
                // title.
                if (subscriptionData.inGracePeriod())
                    purchaseButton.setText(BelsatroSettings.getResourceString(R.string.expiresLabel) + dateFormat.format(subscriptionData.getExpiry_datetime()) + "\n" + BelsatroSettings.getResourceString(R.string.priceLabel) + subPeriodString);
                else
                    purchaseButton.setText(BelsatroSettings.getResourceString(R.string.renewsLabel) + dateFormat.format(subscriptionData.getExpiry_datetime()) + "\n" + subPeriodString);
            } else {
                // Action button should not say "renew" if subscription doesn't renew automatically but say "Expires"
                purchaseButton.setEnabled(true);
                purchaseButton.setText(BelsatroSettings.getResourceString(R.string.expiresLabel) + dateFormat.format(subscriptionData.getExpiry_datetime()) + "\n" + BelsatroSettings.getResourceString(R.string.priceLabel) + subPeriodString);
            }
        }
    }

    @Override public void onResume() {
        super.onResume();
        // Runs again each time the fragment resumes.
        notifyViewCreated();
    }

    public void setSession(PurchaseSession session) {
        this.session = session;
        notifyViewCreated();
    }

    public void setListener(ShopFragment.PackageCallback listener) {
        // Unlike setSession, this doesn't call notifyViewCreated, because the listener is only
        // read on a tap.
        this.purchaseListener = listener;
    }
}
