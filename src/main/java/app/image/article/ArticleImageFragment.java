/*
 * Splash screen that shows either an article or an image, chosen from its arguments. onCreateView
 * inflates the layout, binds both views and then calls loadContent, which prefers an article key
 * over an image id. An image is read in an asynchronous realm transaction, copied out, and shown
 * when the result arrives. With neither value, both views are hidden.
 */
package app.image.article;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;
import com.belsatro.studio.splash.SplashFragment;

import com.belsatro.sdk.R;

import io.realm.Realm;

/**
 * Screen that shows images or  articles.
 */
public final class ArticleImageFragment extends SplashFragment {

    private ImageView imageView;
    private BelsatroArticleView articleView;

    @Override
    protected long getSplashDelay() {
        return 600L;
    }

    /** Reads the image and copies it out of the realm. */
    private static BelsatroImageData loadImage(String imageId, Realm realm) {
        BelsatroImageData image = BelsatroImageData.getImage(realm, imageId);
        // copyFromRealm returns an unmanaged copy, so the image can still be used after the
        // asynchronous read's realm is closed.
        return image != null ? realm.copyFromRealm(image) : null;
    }

    private void showImage(BelsatroImageData image) {
        // A missing image leaves both views as the layout set them.
        if (image != null) {
            image.getImageChooser().loadInto(imageView);
            imageView.setVisibility(View.VISIBLE);
            articleView.setVisibility(View.GONE);
        }
    }

    private void loadContent() {
        Bundle data = getArguments();
        if (data == null) {
            return;
        }

        String articleKey = data.getString("intent_article_key", null);
        String imageId = data.getString("intent_image_id", null);
        // The article key wins: when both keys are present, the image id is ignored.
        if (!TextUtils.isEmpty(articleKey)) {
            articleView.setArticleKey(articleKey);
            imageView.setVisibility(View.GONE);
            articleView.setVisibility(View.VISIBLE);
        } else if (!TextUtils.isEmpty(imageId)) {
            BelsatroRealmHelper.read(realm -> loadImage(imageId, realm))
                    .onResult(this::showImage)
                    .runTransactionAsync();
        } else {
            imageView.setVisibility(View.GONE);
            articleView.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_article_image, container, false);
        articleView = rootView.findViewById(R.id.article_view);
        imageView = rootView.findViewById(R.id.image_view);

        // Thumbnails are not shown
        articleView.setThumbnails(false);
        // This must run after both views are bound, because loadContent sets their visibility and
        // the article key.
        loadContent();

        return rootView;
    }
}
