/*
 * Holds the state of one purchase flow: the shop, its own copy of the package list, the current
 * purchase data and the callbacks. Setters return the session so calls can be chained.
 * notifyUpdated runs the update callback if one is set, and findPackage searches the list by
 * package key.
 */
package app.purchase.ui;

import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShop;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopPackage;

import java.util.ArrayList;
import java.util.List;

public class PurchaseSession {

    private final List<BelsatroShopPackage> packages = new ArrayList<>();
    private final BelsatroShop shop;
    private Runnable onSuccess;
    private Runnable onUpdate;
    private BelsatroPurchaseData purchaseData;

    public PurchaseSession(BelsatroShop shop, List<BelsatroShopPackage> packages) {
        this.shop = shop;
        // Copies the entries into this session's own list, so later changes to the caller's list
        // don't show here. The argument must be non-null.
        this.packages.addAll(packages);
    }

    public BelsatroPurchaseData getPurchaseData() {
        return purchaseData;
    }

    public BelsatroShop getShop() {
        return shop;
    }

    /**
     * Linear search that returns the first match, or null if none matches. Every stored package
     * must have a non-null key.
     */
    public BelsatroShopPackage findPackage(String packageKey) {
        for (BelsatroShopPackage shopPackage : packages) {
            if (shopPackage.getPackage_key().equals(packageKey)) return shopPackage;
        }

        return null;
    }

    /**
     * Returns the live internal list, so changes made through it are seen by findPackage.
     */
    public List<BelsatroShopPackage> getPackages() {
        return packages;
    }

    public PurchaseSession setPurchaseData(BelsatroPurchaseData purchaseData) {
        this.purchaseData = purchaseData;
        return this;
    }

    public PurchaseSession setOnSuccess(Runnable onSuccess) {
        this.onSuccess = onSuccess;
        return this;
    }

    public PurchaseSession setOnUpdate(Runnable onUpdate) {
        this.onUpdate = onUpdate;
        return this;
    }

    public void notifyUpdated() {
        if (onUpdate != null) onUpdate.run();
    }

    public void addPackages(List<BelsatroShopPackage> packages) {
        // Appends without checking for keys already present.
        this.packages.addAll(packages);
    }

}
