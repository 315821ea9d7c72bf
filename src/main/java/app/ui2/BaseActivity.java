/*
 * Abstract activity base that adds a shared title bar, fragment swapping, back-press delegation
 * and activity-result routing on top of AppCompatActivity. Each setContentView override calls
 * bindViews, so the optional title, button and spinner views come from whatever layout was set
 * last, and setTitle writes to that title view when one exists. Back presses and up navigation are
 * offered first to BackHandler listeners, which BaseFragment registers on attach, and
 * onActivityResult sends results to listeners keyed by request code. Screen size, title strings
 * and contestKey are read in onCreate, contestKey is kept across recreation through
 * onSaveInstanceState, and the resumed flag and event bus registration follow the lifecycle
 * callbacks.
 */
package app.ui2;

import com.belsatro.sdk.R;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import events.EventBus;
import app.log.Logger2;
import app.request.ApiService;
import util.BackHandler;

import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseActivity extends AppCompatActivity implements Handler.Callback {

    /**
     * Defaults to the runtime subclass's simple name, so log lines name the concrete activity.
     */
    private String logTag = getClass().getSimpleName();

    /**
     * Raw list of BackHandler objects. Every access synchronizes on the list itself, and entries
     * are consulted in the order they were added.
     */
    private final List backPressListeners = new ArrayList();
    /**
     * Maps Integer request codes to ActivityResultListener objects; a second put with the same
     * code replaces the earlier listener.
     */
    private final Map resultListeners = new HashMap();
    /**
     * Run once on the next onResume and then cleared.
     */
    private Runnable pendingRunnable = null;
    Long timestamp = null;
    protected int screenWidth;
    protected int screenHeight;

    /**
     * Read from the launch intent, then overwritten from saved state on recreation;
     * onSaveInstanceState writes it back.
     */
    protected String contestKey = null;
    protected String title;
    protected String subTitle;

    protected TextView titleView;
    protected TextView subTitleView;
    protected Button confirmButton;
    protected Button cancelButton;

    protected ProgressBar progressBar;

    protected BaseFragment currentFragment;

    protected final EventBus eventBus = EventBus.getInstance();
    protected final ApiService apiService = ApiService.getInstance();
    protected boolean resumed = false;

    public void setActivityResultListener(int requestCode, ActivityResultListener listener) {
        // requestCode is autoboxed to Integer, matching the boxed lookups in onActivityResult and
        // removeActivityResultListener.
        resultListeners.put(requestCode, listener);
    }

    protected void bindViews() {
        titleView = (TextView) findViewById(R.id.title);
        // The other views are looked up only when the layout has a title view; otherwise they keep
        // their previous values, which are null on the first call.
        if (titleView != null) {
            subTitleView = (TextView) findViewById(R.id.subTitle);
            confirmButton = (Button) findViewById(R.id.confirmButton);
            cancelButton = (Button) findViewById(R.id.cancelButton);
            progressBar = (ProgressBar) findViewById(R.id.progressBar);
            if (progressBar != null) {
                BelsatroUtil.color().setupSpinnerColorResource(progressBar, R.color.spinner);
            }
        }
    }
    public void addBackPressListener(BackHandler listener) {
        synchronized (backPressListeners) {
            backPressListeners.add(listener);
        }
    }

    public void showFragment(int containerResId, BaseFragment fragment) {
        showFragmentAnimated(containerResId, fragment, false);
    }

    public void commitFragment(int containerResId, BaseFragment fragment, Integer animIn, Integer animOut, boolean addToBackstack) {
        try {
            FragmentTransaction removeFragmentTransaction = getSupportFragmentManager().beginTransaction();
            if (animIn != null && animOut != null) {
                removeFragmentTransaction.setCustomAnimations(animIn, animOut);
            }
            // With a null fragment the transaction carries at most the animations, it is still
            // committed, and currentFragment becomes null.
            if (fragment != null) {
                removeFragmentTransaction.replace(containerResId, fragment);
                removeFragmentTransaction.detach(fragment);
                removeFragmentTransaction.attach(fragment);
                if (addToBackstack) {
                    // The back stack entry name comes from fragment.getTag().
                    removeFragmentTransaction.addToBackStack(fragment.getTag());
                }
            }
            // commit() is asynchronous. If it throws IllegalStateException, for example when
            // called after state was saved, the exception is swallowed and currentFragment keeps
            // its old value.
            removeFragmentTransaction.commit();
            currentFragment = fragment;
        } catch (IllegalStateException e) {
        }
    }

    public void showFragmentAnimated(int containerResId, BaseFragment fragment, boolean addToBackstack) {
        // Both animation arguments are null, so commitFragment never calls setCustomAnimations on
        // this path.
        commitFragment(containerResId, fragment, null, null, addToBackstack);
    }

    /**
     * Asks each BackHandler in registration order and stops at the first that returns true.
     * Example: handlers A returning false and B returning true give true after both are called; an
     * empty list gives false.
     */
    protected boolean handleBackPressed() {
        synchronized (backPressListeners) {
            boolean handled = false;
            for (Object listener : backPressListeners) {
                handled = ((BackHandler) listener).handleBack();
                if (handled) break;
            }
            return handled;
        }
    }

    public void logVerbose(String message, Object... params) {
        // The log helpers pass a fixed level to Logger2.log: 0 here, 1 for debug, 2 for info and 3
        // for warn. Logger2.isEnabled() is read again on every call.
        Logger2.log(null, logTag, message, 0, Logger2.isEnabled(), params);
    }

    protected void logDebug(String message, Object... params) {
        Logger2.log(null, logTag, message, 1, Logger2.isEnabled(), params);
    }

    protected void logDebugThrowable(Throwable throwable, String message, Object... params) {
        Logger2.log(throwable, logTag, message, 1, Logger2.isEnabled(), params);
    }

    public Fragment findFragmentById(int id) {
        return getSupportFragmentManager().findFragmentById(id);
    }

    protected void logWarn(String message, Object... params) {
        Logger2.log(null, logTag, message, 3, Logger2.isEnabled(), params);
    }

    protected void logInfo(String message, Object... params) {
        Logger2.log(null, logTag, message, 2, Logger2.isEnabled(), params);
    }

    protected void logInfoThrowable(Throwable throwable, String message, Object... params) {
        Logger2.log(throwable, logTag, message, 2, Logger2.isEnabled(), params);
    }

    public boolean isActivityResumed() {
        return resumed;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // A message whose what is 10 finishes the activity; every message, including any other
        // code, is reported as handled.
        if (msg.what == 10) {
            finish();
        }
        return true;
    }

    public void navigateUp() {
        logVerbose("onUpClick()");
        // Only canHandleBack is consulted here. If any listener returns true, the method returns
        // without calling handleBack and without going back, unlike onBackPressed.
        synchronized (backPressListeners) {
            for (Object listener : backPressListeners) {
                if (((BackHandler) listener).canHandleBack()) return;
            }
        }
        // Calls the superclass's onBackPressed directly, which skips this class's override and its
        // handleBack pass.
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        logVerbose("onActivityResult[%d] result[%s]", requestCode, resultCode);
        // The int requestCode is autoboxed for the lookup, matching the keys stored by
        // setActivityResultListener.
        ActivityResultListener listener = (ActivityResultListener) resultListeners.get(requestCode);
        if (listener != null) {
            listener.onResult3(requestCode, resultCode, data);
        } else if (!resultListeners.containsKey(resultCode)) {
            // Listeners called here must not add or remove result listeners, because the HashMap
            // key set is being iterated.
            for (Object o : resultListeners.keySet()) {
                int key = (Integer) o;
                ActivityResultListener listenerx = (ActivityResultListener) resultListeners.get(key);
                if (listenerx != null) {
                    listenerx.onResult3(requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        logVerbose("onBackPressed()");
        // The system back path runs only when no BackHandler consumed the press.
        if (!handleBackPressed()) {
            super.onBackPressed();
        }
    }

    public void onCancelClick(View view) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Screen size is read again after a configuration change so that screenWidth and
        // screenHeight reflect the default display's current size.
        Display display = getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        screenWidth = screenSize.x;
        screenHeight = screenSize.y;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Display display = getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        screenWidth = screenSize.x;
        screenHeight = screenSize.y;
        Intent intent = getIntent();
        if (intent != null) {
            title = intent.getStringExtra("intent_title");
            subTitle = intent.getStringExtra("intent_sub_title");
            contestKey = intent.getStringExtra("intent_contest_key");
        }
        // A non-null saved state always wins over the intent, even when the contestKey stored in
        // it is null.
        if (savedInstanceState != null) {
            contestKey = savedInstanceState.getString("intent_contest_key");
        }
    }

    @Override
    public void onDestroy() {
        currentFragment = null;
        // Pairs with eventBus.addCallback in onResume. Registration runs on every resume, but
        // removal happens only here.
        eventBus.removeCallback(this);
        super.onDestroy();
    }

    public void onOkClick(View view) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        logVerbose("onOptionsItemSelected");
        if (item.getItemId() == android.R.id.home) {
            navigateUp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        eventBus.addCallback(this);
        // onResume runs on the UI thread, so runOnUiThread executes the pending runnable
        // immediately, before the field is cleared.
        if (pendingRunnable != null) {
            runOnUiThread(pendingRunnable);
            pendingRunnable = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("intent_contest_key", contestKey);
        super.onSaveInstanceState(outState);
    }

    public void removeActivityResultListener(int resultCode) {
        // Removes the entry whose key equals the argument, which is a request code previously
        // passed to setActivityResultListener.
        resultListeners.remove(resultCode);
    }

    public void removeFragment(Fragment fragment) {
        try {
            FragmentTransaction removeFragmentTransaction = getSupportFragmentManager().beginTransaction();
            removeFragmentTransaction.remove(fragment);
            removeFragmentTransaction.commit();
            // currentFragment is cleared whichever fragment was removed; if commit throws
            // IllegalStateException, it keeps its value.
            currentFragment = null;
        } catch (IllegalStateException e) {
        }
    }

    public void removeBackPressListener(BackHandler listener) {
        synchronized (backPressListeners) {
            backPressListeners.remove(listener);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView variant binds the views again, so the title, buttons and spinner
        // always come from the newest layout.
        bindViews();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        bindViews();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        bindViews();
    }

    public void setFullscreen(boolean fullscreen) {
        // The fullscreen branch sets window flag 1024 and soft input mode 2, and the other branch
        // clears that same flag and resets the mode to 0, so each branch undoes the other.
        if (fullscreen) {
            getWindow().setSoftInputMode(2);
            getWindow().setFlags(1024, 1024);
            return;
        }
        getWindow().setSoftInputMode(0);
        getWindow().clearFlags(1024);
    }

    public void setStatusBarColor(int color) {
        int currentapiVersion = Build.VERSION.SDK_INT;
        Window window = getWindow();
        window.clearFlags(67108864);
        window.addFlags(Integer.MIN_VALUE);
        // On API 23 and above, a dark color clears bit 8192 (-8193 is its complement) and keeps
        // the other visibility bits, while a light color sets visibility to exactly 8192 and drops
        // any other bits. Below 23 the color is first darkened with getDarkerColor using 0.8f.
        if (currentapiVersion >= 23) {
            if (BelsatroUtil.color().isDarkColor(color)) {
                getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() & -8193);
                window.setStatusBarColor(color);
                return;
            }
            getWindow().getDecorView().setSystemUiVisibility(8192);
            window.setStatusBarColor(color);
            return;
        }
        window.setStatusBarColor(BelsatroUtil.color().getDarkerColor(color, 0.8f));
    }

    @Override
    public void setTitle(CharSequence title) {
        // Falls back to the framework title when bindViews found no title view in the layout.
        if (titleView != null) {
            titleView.setText(title);
        } else {
            super.setTitle(title);
        }
    }

    @Override
    public void setTitle(int titleId) {
        if (titleView != null) {
            titleView.setText(titleId);
        } else {
            super.setTitle(titleId);
        }
    }
}
