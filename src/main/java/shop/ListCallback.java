/*
 * Callback that receives a loaded, non-null list of items in one call.
 */
package shop;

import androidx.annotation.NonNull;

import java.util.List;

public interface ListCallback {

	void onLoaded(@NonNull List items);

}
