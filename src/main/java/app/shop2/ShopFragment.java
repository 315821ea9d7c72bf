/*
 * A screen fragment that loads a shop named by its arguments through the cache manager's shop
 * loader, then embeds a child fragment that fits the shop's type into the content container.
 * onCreateView inflates the layout, attaches open/close analytics to the fragment's lifecycle,
 * enters the loading phase and requests the load. A loaded shop goes to showShop; a null shop or
 * any loader error goes to the 404 connection-check path. If no child fits the shop type, a
 * fragment built from the error URL in the arguments is used instead. The class also holds the
 * static placeholder substitution used by ShopMessageFormatter.
 */
package app.shop2;

import com.belsatro.sdk.R;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.core.BelsatroSettings;
import app.factory.ContentActivityFactory;
import app.resources2.CacheHelpers;
import app.resources2.ResourceIds;

import com.belsatro.sdk.activity.content.BaseContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.ContentPagerAdapter;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShop;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.LinkEngine;

import java.util.Map;
import java.util.regex.Matcher;

public class ShopFragment extends BaseContentFragment {

    /**
     * Without arguments no analytics are recorded and no error is shown. An empty shop key shows
     * not-found from here, because updateContent returns silently for the same case.
     */
    private void trackOpen() {
        Bundle bundle = getArguments();
        if (bundle == null) {
            return;
        }

        final String shopKey = bundle.getString("intent_shop_key", null);
        if (TextUtils.isEmpty(shopKey)) {
            // Show error
            showError("Unable to make analytics, ShopData is null");
            return;
        }

        String contestKey = bundle.getString("intent_contest_key", null);
        String participantKey = bundle.getString("intent_participant_key", null);
        // Contest and participant keys are optional and are passed on even when null.
        BelsatroAnalytic
                .create("shop")
                .addTags("open", "close")
                .addString("key", shopKey)
                .addString("contest", contestKey)
                .addString("participant", participantKey)
                .observeLifecycle(this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.shopFragmentLayout, container, false);
        trackOpen();
        // The loading phase starts before the load is requested; showShop moves to the content
        // phase only once a shop arrives.
        startLoadingPhase2();
        requestUpdate();
        return rootView;
    }

    @Override
    protected void updateContent(BelsatroScreenActivity parent, Bundle bundle) {
        final String shopKey = bundle.getString("intent_shop_key", null);
        if (TextUtils.isEmpty(shopKey)) {
            return;
        }

        logDebug("open Shop[%s]", shopKey);
        // The data listener keeps this same bundle, so showShop can read the error URL from it
        // later.
        CacheHelpers.getCacheManager().createShopLoader(shopKey)
                .setDataListener(item -> {
                    showShop(bundle, (BelsatroShop) item);
                })
                .setErrorListener((errorCode, errorMessage) -> {
                    onShopError(errorCode, errorMessage);
                })
                .refresh();
    }

    /**
     * Loads the content for the fragment's own arguments, which name the shop.
     */
    private void requestUpdate() {
        Bundle arguments = getArguments();
        // A null argument bundle becomes an empty one, which updateContent treats as having no
        // shop key.
        updateContent(getScreenActivity(), arguments != null ? arguments : new Bundle());
    }

    /**
     * Logs the message and shows the shop as not found.
     */
    private void showError(String message) {
        logInfo(message);
        showNotFound();
    }

    /**
     * Code and message are ignored, so every loader failure looks the same as a missing shop.
     */
    private void onShopError(int errorCode, String errorMessage) {
        showNotFound();
    }

    private void showShop(@NonNull Bundle bundle, @Nullable BelsatroShop belsatroShop) {
        if (belsatroShop == null) {
            showNotFound();
            return;
        }

        startContentPhase2();

        Fragment fragment = createShopFragment(belsatroShop);
        // Fallback for shop types createShopFragment does not handle. The error URL picks the
        // content type, the link engine updates the bundle from that URL, and a copy of the bundle
        // becomes the new fragment's arguments.
        if (fragment == null) {
            LinkEngine linkEngine = BelsatroUtil.link(bundle.getString("intent_error_internal_url"));
            String contentName = linkEngine.getType();
            linkEngine.updateDataFromUrl(bundle);
            Bundle contentBundle = new Bundle(bundle);
            fragment = ContentPagerAdapter.createFragment(getContext(), contentName, contentBundle);
            if (fragment != null) {
                fragment.setArguments(contentBundle);
            }
        }
        showFragment(R.id.contentContainer, fragment, false);
    }

    private void showNotFound() {
        // A fixed 404 goes to the base class's connection check and retry for every not-found case
        // here.
        int errorCode = 404;
        checkConnectionAndRetry(errorCode);
    }

    /**
     * single_permanent_item, subscriptions, and permanent_items/participant_vote each ask the
     * settings' factory first and fall back to a fixed fragment class. Both permanent_items and
     * participant_vote ask the factory for participant_vote. A null factory, or a null result from
     * it, selects the fallback.
     */
    private Fragment createShopFragment(final BelsatroShop shop) {
        final String shopType = shop.getShop_type();
        final ContentActivityFactory factory = BelsatroSettings.getComponents().getContentActivityFactory();
        final Bundle shopBundle = new Bundle();
        // The URL is built from type then key; for example, type subscriptions and key k1 give a
        // URL ending in subscriptions/k1.
        shopBundle.putString("intent_internal_url", String.format("belsatro://%s/%s", shopType, shop.getShop_key()));

        Fragment fragment = null;
        if ("single_permanent_item".equals(shopType)) {
            if (factory != null) {
                fragment = factory.createContentActivity(getContext(), "single_permanent_item", shopBundle);
            }

            if (fragment == null) {
                fragment = new app.shop4.ShopFragment();
            }
        } else if ("subscriptions".equals(shopType)) {
            if (factory != null) {
                fragment = factory.createContentActivity(getContext(), "subscriptions", shopBundle);
            }

            if (fragment == null) {
                fragment = new app.purchase.ui.ShopFragment();
            }
        } else if ("permanent_items".equals(shopType) || "participant_vote".equals(shopType)) {
            if (factory != null) {
                fragment = factory.createContentActivity(getContext(), "participant_vote", shopBundle);
            }
            if (fragment == null) {
                fragment = new app.shop3.ShopFragment();
            }
        }

        // Any other shop type returns null. The outer arguments getArguments() replace shopBundle on the
        // chosen fragment.
        if (fragment != null) {
            fragment.setArguments(getArguments());
        }

        return fragment;
    }

    /**
     * Each entry's supplier is called once, and every {key} in the text is replaced by its value.
     * Values go through quoteReplacement, so $ or \ in a value appears literally, and a null value
     * removes the placeholder. For example, "Hi {user_name}" with the supplier returning "user"
     * becomes "Hi user". Null text returns null, and an empty map returns the text unchanged.
     */
    public static String replacePlaceholders(String text, Map<String, ValueSupplier> placeholders) {
        if (text == null) {
            return null;
        }

        String replacement;

        // Entries are applied in the map's iteration order, so a value that itself contains
        // {other} is replaced only if other comes later in that order.
        for (Map.Entry<String, ValueSupplier> entry : placeholders.entrySet()) {
            replacement = entry.getValue().get();
            text = text.replaceAll(
                    wrapPlaceholder(entry.getKey()),
                    replacement == null
                            ? /* failsafe */ ""
                            : Matcher.quoteReplacement(replacement));
        }

        return text;
    }

    private static String wrapPlaceholder(@Nullable String key) {
        // The braces are escaped because { is a regex quantifier character. The key itself is not
        // quoted, so regex characters in a key act as regex. A null key gives a null pattern,
        // which replaceAll rejects with NullPointerException.
        return key == null ? null : ("\\{" + key + "\\}");
    }

    /**
     * Suppliers are read only at substitution time, so values reflect the state at that moment.
     */
    public interface ValueSupplier {
        String get();
    }

    public interface PlaceholderResolver {
        String resolve(String key);
    }
}
