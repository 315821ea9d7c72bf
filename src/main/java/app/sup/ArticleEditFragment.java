/*
 * Edits the article part of a draft shared through SupFormBuilder: it shows the draft's article,
 * an editable body, a switch that sets the draft's enabled flag, and an image area that opens an
 * image picker under request code 7006. setSupDraft must be called before the view is created,
 * because onCreateView reads the draft in refreshBody and loadTopicImage. Picker results come back
 * through busListener, which is registered in onResume and removed in onDestroy. The body text is
 * read back with getBodyText, which turns newlines into <br/> tags.
 */
package app.sup;

import com.belsatro.sdk.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import com.belsatro.sdk.activity.content.BaseContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.feed.TopicData;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;

import app.callbacks.ResultListener;

import app.content.BelsatroContentClickListener;

import app.core.BelsatroSettings;

import app.resources2.CacheHelpers;
import app.resources2.ResourceIds;

import util.StringUtils;

import java.util.List;

public class ArticleEditFragment extends BaseContentFragment
{
    private static final int REQUEST_CODE_SUP_ARTICLE_IMAGE_SELECT = 7006;

    private BelsatroArticleView articleView;
    /**
     * Shared with the screen that opened this fragment, so edits made here are visible there
     * without copying.
     */
    private SupFormBuilder supDraft;
    private TopicData topic;
    private View topicView;
    private View imageContainer;
    private EditText bodyInput;
    /**
     * Id of the image last shown in the image area, set by applyImage or applyImageFromList.
     */
    private String selectedImageId;

    /**
     * Of the callbacks, only onFailed acts: it loads the reported path as an image id.
     */
    private final ResultListener busListener = new ResultListener()
    {
        @Override
        public void onOpen() {}

        @Override
        public void onItemsSelected(String[] filePaths) {}

        @Override
        public void onFailed(String path)
        {
            loadImage(path);
        }

        @Override
        public void onClose() {}

        @Override
        public void onRetry() {}
    };

    /**
     * Looks the id up through the cached image loader; the listener receives the loaded data.
     */
    private void loadImage(String imageId)
    {
        CacheHelpers.imageLoader(imageId).setDataListener((image) ->
        {
            applyImage(imageId, (BelsatroImageData) image);
        }).refresh();
    }

    /**
     * Shows the image, remembers its id, and stores that id in the draft through setTitle; a null
     * result changes nothing.
     */
    private void applyImage(String imageId, BelsatroImageData imageData)
    {
        if (imageData == null)
        {
            return;
        }

        imageData.getImageChooser().loadInto(imageContainer);
        selectedImageId = imageId;
        supDraft.setTitle(imageId);
    }

    /**
     * Shows the loaded image but takes the id from the first list entry; the draft title changes
     * only when that id is non-null.
     */
    private void applyImageFromList(List images, BelsatroImageData imageData)
    {
        if (imageData == null)
        {
            return;
        }

        imageData.getImageChooser().loadInto(imageContainer);

        BelsatroImageData belsatroImageData = (BelsatroImageData)images.get(0);
        selectedImageId = belsatroImageData.getImage_id();

        if (selectedImageId != null)
        {
            supDraft.setTitle(selectedImageId);
        }
    }

    private void applyArticle(BelsatroArticleData articleData)
    {
        articleView.setArticleData(articleData);
    }

    private void onConsentChanged(CompoundButton compoundButton, boolean isChecked)
    {
        // The switch position becomes the draft's enabled flag, which the post request later
        // sends.
        this.supDraft.setEnabled(isChecked);
    }

    /**
     * Shows the draft's first image, if any; a null or empty list leaves the image area untouched.
     */
    private void loadTopicImage()
    {
        List<BelsatroImageData> images = this.supDraft.getImages();
        if (images == null || images.size() <= 0)
        {
            return;
        }

        CacheHelpers.imageLoader(images.get(0).getImage_id()).setDataListener((image) ->
        {
            applyImageFromList(images, (BelsatroImageData) image);
        }).refresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragmentSupArticle, container, false);
        articleView = findViewById2(R.id.supArticleView);
        this.topicView = findViewById2(R.id.supTopicView);
        this.imageContainer = findViewById2(R.id.supArticleImage);
        this.bodyInput = findViewById2(R.id.supArticleBody);
        ((Switch) findViewById2(R.id.supArticleSwitch)).setOnCheckedChangeListener((compoundButton, isChecked) ->
        {
            this.onConsentChanged(compoundButton, isChecked);
        });

        // Single-select picker; its result is delivered under
        // REQUEST_CODE_SUP_ARTICLE_IMAGE_SELECT to the listener registered in onResume.
        this.imageContainer.setOnClickListener(new BelsatroContentClickListener().setSelectImageRequestId(REQUEST_CODE_SUP_ARTICLE_IMAGE_SELECT).setAllowMultiSelect(false));

        // Needs supDraft to be set already; refreshBody fills the body input from it.
        refreshBody();
        loadTopicImage();

        notifyViewCreated();
        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Removes the listener registered in onResume under the same request code.
        BelsatroSettings.getImageListeners().removeListener(REQUEST_CODE_SUP_ARTICLE_IMAGE_SELECT, busListener);
    }

    @Override
    protected void updateContent(BelsatroScreenActivity screenActivity, Bundle bundle)
    {
        // Nothing to show until a draft has been supplied.
        if (this.supDraft == null)
        {
            return;
        }

        // INVISIBLE rather than GONE keeps the topic view's space in the layout.
        if (getTopic() != null)
        {
            this.topicView.setVisibility(View.VISIBLE);
        }
        else
        {
            this.topicView.setVisibility(View.INVISIBLE);
        }

        this.supDraft.loadArticle((articleData) ->
        {
            applyArticle((BelsatroArticleData) articleData);
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        BelsatroSettings.getImageListeners().addListener(REQUEST_CODE_SUP_ARTICLE_IMAGE_SELECT, busListener);
    }

    public String getBodyText()
    {
        // Example: "a\nb" becomes "a<br/>b"; an empty body is returned unchanged.
        String text = this.bodyInput.getText().toString();
        if (!StringUtils.isNullOrEmpty(text))
        {
            text = text.replace("\n", "<br/>");
        }

        return text;
    }

    public TopicData getTopic()
    {
        return this.topic;
    }

    /**
     * Uses the draft's subtitle, or its text when the subtitle is empty, as HTML for the body
     * input. It then stores the input's content back as the subtitle, so the subtitle now holds
     * what the input shows, with newlines turned into <br/> tags.
     */
    public void refreshBody()
    {
        String subtitle = this.supDraft.getSubtitle();
        if (StringUtils.isNullOrEmpty(subtitle))
        {
            subtitle = this.supDraft.getText();
        }

        BelsatroUtil.text(this.bodyInput).html(subtitle);
        this.supDraft.setSubtitle(getBodyText());
    }

    public void setSupDraft(SupFormBuilder supDraft)
    {
        this.supDraft = supDraft;
    }

    public void setTopic(TopicData topic)
    {
        this.topic = topic;
    }
}
