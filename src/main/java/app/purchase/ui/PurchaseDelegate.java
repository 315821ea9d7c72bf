/*
 * Routes back presses to the owning ShopFragment: canHandleBack defers to
 * BackHandlers.defaultHandle, and handleBack pops the owner's back stack when possible.
 */
package app.purchase.ui;

import util.BackHandler;
import util.BackHandlers;

public final class PurchaseDelegate implements BackHandler {
    public final ShopFragment owner;

    public PurchaseDelegate(final ShopFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean canHandleBack() {
        return BackHandlers.defaultHandle(this);
    }

    @Override
    public final boolean handleBack() {
        return owner.popBackStackIfPossible();
    }
}
