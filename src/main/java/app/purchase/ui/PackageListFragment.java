/*
 * Shows the session's packages as a vertical list and holds the price arithmetic the adapter
 * shares. onCreateView builds a PackageAdapter wired to the inherited shopManager. updateContent
 * then clears the adapter, passes on the current session and listener, and reloads one entry per
 * non-null package. The static helpers turn a subscription period into a price per 30 days, write
 * that figure into the period title, and find the highest such figure across a shop.
 */
package app.purchase.ui;

import com.belsatro.sdk.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShop;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopPackage;

import app.resources2.ResourceIds;
import app.shop2.ShopStatusFragment;

import shop.ShopCallbacks;
import shop.SubscriptionPeriod;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PackageListFragment extends ShopStatusFragment {

    private PackageAdapter adapter;
    private PurchaseSession session;
    private ShopFragment.PackageCallback listener;

    /**
     * Scales the price to a 30-day month, dividing by 30 days in milliseconds. A 90-day period
     * priced at 30,000,000 micros has ratio 3, giving 10,000,000 micros, which is returned as
     * 10.0.
     */
    public static float getMonthlyPrice(SubscriptionPeriod subPeriod) {
        float periodRatio = (float) subPeriod.getPeriodMillis() / new Date(TimeUnit.DAYS.toMillis(30L)).getTime();
        float priceDivided = subPeriod.getPriceMicros() / periodRatio;
        return priceDivided / 1000000f;
    }

    public static String formatMonthlyPrice(SubscriptionPeriod subPeriod) {
        float monthlyPrice = getMonthlyPrice(subPeriod);
        String monthlyText = String.format("%.02f", monthlyPrice);
        // Wherever the full price appears in the title, printed as a float (12,000,000 micros
        // becomes "12.0"), it is replaced with the monthly figure to two decimals, using
        // replaceAll's regular-expression matching. A title that prints the price any other way
        // comes back unchanged.
        return subPeriod.getTitle().replaceAll(String.valueOf(subPeriod.getPriceMicros() / 1000000f), monthlyText);
    }

    /**
     * Returns 0 when the shop is null, has no packages, or none of its packages has a subscription
     * period. shopManager must be non-null once any non-null package is reached.
     */
    public static float getMaxMonthlyPrice(BelsatroShop purchaseShop, ShopCallbacks shopManager) {
        float maxMonthlyPrice = 0;
        for (int i = 0; purchaseShop != null && i < purchaseShop.getPackages().size(); i++) {
            BelsatroShopPackage chosenShopPackage = purchaseShop.getPackages().get(i);
            if (chosenShopPackage == null) continue;

            SubscriptionPeriod subPeriod = shopManager.getSubscriptionPeriod(chosenShopPackage);
            if (subPeriod == null) continue;
            float monthlyPrice = getMonthlyPrice(subPeriod);
            if (monthlyPrice > maxMonthlyPrice) maxMonthlyPrice = monthlyPrice;
        }
        return maxMonthlyPrice;
    }

    @Nullable @Override public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layoutPackageList, container, false);

        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);

        adapter = new PackageAdapter();
        // shopManager comes from ShopStatusFragment and is read once here, so the adapter keeps
        // this instance.
        adapter.setPriceProvider(shopManager);
        recyclerView.setAdapter(adapter);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        notifyViewCreated();
        return rootView;
    }

    @Override protected void updateContent(final BelsatroScreenActivity activity, @Nullable final Bundle arguments) {
        // There is nothing to fill until onCreateView has inflated the view and created the
        // adapter.
        if (rootView == null) return;

        // Clearing first and reloading everything keeps the list matching the session after each
        // update, including when the session is null.
        adapter.clearData();
        adapter.setSession(session);
        adapter.setListener(listener);

        if (session != null) {
            List<BelsatroShopPackage> purchasePackages = session.getPackages();
            for (int i = 0; i < purchasePackages.size(); i++) {
                BelsatroShopPackage shopPackage = purchasePackages.get(i);
                if (shopPackage == null) continue;
                // Ids come from the package key's hash, so packages with equal keys share an id,
                // and a null key throws here.
                int uniqueId = shopPackage.getPackage_key().hashCode();
                adapter.appendData(uniqueId, shopPackage);
            }
        }

        adapter.notifyDataSetChanged();
    }

    public void setSession(PurchaseSession session) {
        this.session = session;
        // The session is stored before notifyViewCreated is called, so anything that call starts
        // reads the new value.
        notifyViewCreated();
    }

    public void setListener(ShopFragment.PackageCallback listener) {
        this.listener = listener;
        notifyViewCreated();
    }

}
