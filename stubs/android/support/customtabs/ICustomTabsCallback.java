// Stand-in for android.support.customtabs.ICustomTabsCallback (androidx.browser's AIDL interface, not
// served): the binder interface through which a custom tabs service calls back.
package android.support.customtabs;

import android.os.IInterface;

public interface ICustomTabsCallback extends IInterface {
}
