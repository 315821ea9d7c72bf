/*
 * Declares a factory that builds a content fragment from an article id and an extras bundle.
 */
package app.factory;

import android.content.Context;
import android.os.Bundle;

import com.belsatro.sdk.activity.content.BaseContentFragment;

public interface ContentActivityFactory {
    BaseContentFragment createContentActivity(Context context, String articleId, Bundle articleExtra);
}
