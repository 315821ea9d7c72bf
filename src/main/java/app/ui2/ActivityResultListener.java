/*
 * Declares the callback BaseActivity.onActivityResult uses to pass activity results to registered
 * listeners.
 */
package app.ui2;

import android.content.Intent;

public interface ActivityResultListener {
    void onResult3(int requestCode, int resultCode, Intent data);
}
