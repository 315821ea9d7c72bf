// Stand-in for androidx.browser.customtabs.CustomTabsCallback (androidx.browser, not served): what
// a custom tab reports back. The browser started by the stand-ins reports nothing.
package androidx.browser.customtabs;

public class CustomTabsCallback {

    public CustomTabsCallback() {
    }
}
