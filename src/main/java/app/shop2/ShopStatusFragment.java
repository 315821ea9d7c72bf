/*
 * A base for shop screens that follow the shop manager held in the settings cache. onCreate
 * registers statusListener with the manager and starts the shop flow, and onDestroy removes the
 * listener. Status updates reach handleShopStatus. Response code 3 calls onShopPurchased, which
 * enters the content phase, and a disconnection while the activity is resumed starts the flow
 * again. onCreate, onDestroy and onShopPurchased are marked @CallSuper, so overrides must call
 * them.
 */
package app.shop2;

import android.os.Bundle;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;

import shop.ResultListener;
import shop.ShopCallbacks;

import app.core.BelsatroSettings;

import com.belsatro.sdk.activity.content.BaseContentFragment;

public abstract class ShopStatusFragment extends BaseContentFragment {
    public ShopStatusFragment() {

        // Shop status codes
        statusCodeMinus3 = -3;
        statusCodeMinus2 = -2;
        statusCodeMinus1 = -1;

        statusCodeZero = 0;
        statusCodeOne = 1;
        statusCodeTwo = 2;
        statusCodeThree = 3;
        statusCodeFour = 4;
        statusCodeFive = 5;
        statusCodeSix = 6;
        statusCodeSeven = 7;
        statusCodeEight = 8;
        // A single method-reference instance is stored, so removeListener in onDestroy gets the
        // same object that addListener and startShopFlow received.
        statusListener = this::onShopStatusChanged;

    }
    /**
     * Shop specific Fragment variables
     */
    protected ShopCallbacks shopManager;
    protected final int statusCodeMinus3;
    protected final int statusCodeMinus2;
    protected final int statusCodeMinus1;
    protected final int statusCodeZero;
    protected final int statusCodeOne;
    protected final int statusCodeTwo;
    protected final int statusCodeThree;
    protected final int statusCodeFour;
    protected final int statusCodeFive;
    protected final int statusCodeSix;
    protected final int statusCodeSeven;
    protected final int statusCodeEight;
    protected final ResultListener statusListener;


    private void onShopStatusChanged(boolean isConnected, int responseCode) {
        handleShopStatus(isConnected, responseCode);
    }

    @CallSuper
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // get shop manager
        shopManager = BelsatroSettings.getCache().getShopManager();

        // setup listener if manager is found
        if (shopManager != null) {
            shopManager.addListener(statusListener);
        }

        registerShopListener();
    }

    @CallSuper
    @Override
    public void onDestroy() {
        // if manager is found
        if (shopManager != null) {
            // remove shop progress listener
            shopManager.removeListener(statusListener);
        }
        super.onDestroy();
    }

    /**
     * Called when the user has bought the item from the shop
     */
    @CallSuper
    protected void onShopPurchased() {
        startContentPhase2();
    }

    protected void handleShopStatus(boolean isConnected, int responseCode) {
        logDebug("shopStatusListener isConnected[%s] responseCode[%s]", isConnected, responseCode);
        // Only code 3 leads to onShopPurchased. Other codes while connected, and disconnections
        // while the activity is not resumed, are only logged.
        if (statusCodeThree == responseCode) {
            onShopPurchased();

        } else if (!isConnected && isActivityResumed()) {
            // try registering again
            registerShopListener();
        }
    }

    protected void registerShopListener() {
        if (shopManager != null) {
            shopManager.startShopFlow(getContext(), statusListener);
        }
    }
}
