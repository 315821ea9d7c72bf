/*
 * Drives the screen for composing a SUP post. onCreateView shows a loading state and reads the SUP
 * named in the arguments from Realm; its article is then loaded, and the draft's root is set
 * before the content shows, while any failure closes the host. The first OK saves the body and
 * images into the shared SupFormBuilder and opens ArticleEditFragment on top. A second OK while
 * that screen is open loads the title JSON and posts, and back returns from it. Picked images
 * arrive through busListener under request code 7005. Text typed in the URL field is checked for a
 * video after a 400 ms pause.
 */
package app.sup;

import com.belsatro.sdk.R;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import events.WorkService;

import util.BackHandler;
import util.BackHandlers;
import util.StringUtils;

import com.belsatro.sdk.activity.content.BaseContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.video.BelsatroVideoView;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.sup.BelsatroSUPData;
import com.belsatro.sdk.db.realm.model.user.BelsatroMyProfile;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;

import app.callbacks.ResultListener;

import app.content.BelsatroContentClickListener;

import app.core.BelsatroSettings;

import app.request2.CheckVideoUrlRequest;

import app.resources2.CacheHelpers;
import app.resources2.ResourceIds;
import app.resources2.StringRes;

import decoration.GridSpacingItemDecoration;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import article.ArticleLoader;

import post.PostSupRequest;

public class SupFragment extends BaseContentFragment implements BackHandler
{
    private static final int REQUEST_CODE_SUP_IMAGE_SELECT = 7005;
    private static final String INTENT_SUP_KEY = "intent_sup_key";

    /**
     * Shared with ArticleEditFragment through setSupDraft, so both screens edit the same draft.
     */
    private final SupFormBuilder supDraft = new SupFormBuilder();
    private View firstOptionView;
    private View secondOptionView;
    private View thirdOptionView;
    private View firstPanel;
    private View secondPanel;
    private EditText textInput;
    private BelsatroVideoView videoView;
    /**
     * A detached copy read from Realm in readSup; it stays null when no SUP exists for the key.
     */
    private BelsatroSUPData sup;
    /**
     * True while a post request is running; onOk ignores presses until onPostDone resets it.
     */
    private boolean posting = false;
    private ArticleLoader articleLoader;
    /**
     * Non-null exactly while the article screen is open; onOk and handleBack branch on it.
     */
    private ArticleEditFragment articleFragment;
    private RecyclerView imageList;
    private BelsatroModifiableImageView profileImage;
    private TextView profileName;
    private ImageStripAdapter imageAdapter;
    /**
     * Latest URL text, read when the delayed check runs rather than when it is scheduled.
     */
    private String pendingUrl;

    private final TextWatcher urlWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            // Not used
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // Not used
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            // Example: typing three characters quickly removes and reposts the task on each
            // keystroke, so only one check runs, 400 ms after the last one, using the final text.
            pendingUrl = s.toString();
            // The loading state set here is cleared by showVideo or clearVideo once a check
            // finishes.
            videoView.setLoading(true);
            // Check the URL only once typing has paused
            WorkService.removeMainCallbacks(urlCheckTask);
            WorkService.postMainDelayed(urlCheckTask, 400);
        }
    };

    private final Runnable urlCheckTask = () ->
    {
        this.runUrlCheck();
    };

    private final ResultListener busListener = new ResultListener()
    {
        @Override
        public void onOpen() {}

        @Override
        public void onItemsSelected(String[] filePaths)
        {
            for (String path : filePaths)
            {
                loadImage(path);
            }
        }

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
     * Enables all three options, then disables the clicked one so the current option cannot be
     * picked again.
     */
    private void enableTab(View view)
    {
        firstOptionView.setEnabled(true);
        thirdOptionView.setEnabled(true);
        secondOptionView.setEnabled(true);
        view.setEnabled(false);
    }


    /**
     * Only a non-null title JSON enables the done button; OK then stays on this screen so onOk can
     * decide what to do.
     */
    private void showEditor(com.google.gson.JsonObject json)
    {
        if (json == null)
        {
            return;
        }

        setActivityCloseOnOk(false);
        setActivityDoneButtonEnabled(true);
        setActivityDoneButton(BelsatroSettings.getResourceString(R.string.supTitle));
    }

    private void showProfile(BelsatroMyProfile profile)
    {
        if (profile == null)
        {
            return;
        }

        profile.getImageChooser().loadInto(profileImage);
        profileName.setText(profile.getFullName());
    }

    /**
     * The tab state changes 300 ms later, while the panel visibility below changes at once.
     */
    private void onOptionClick(View view)
    {
        WorkService.postMainDelayed(() ->
        {
            enableTab(view);
        }, 300);

        int id = view.getId();

        // Second option shows the first panel, third shows the second panel, first hides both.
        if (id == R.id.supSecondOption)
        {
            firstPanel.setVisibility(View.VISIBLE);
            secondPanel.setVisibility(View.GONE);
        }
        else if (id == R.id.supThirdOption)
        {
            secondPanel.setVisibility(View.VISIBLE);
            firstPanel.setVisibility(View.GONE);
        }
        else if (id == R.id.supFirstOption)
        {
            firstPanel.setVisibility(View.GONE);
            secondPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Records the URL in the draft and hands the view a video entry that carries only the external
     * link.
     */
    private void showVideo(String url)
    {
        this.supDraft.setVideoLink(url);

        BelsatroVideoData belsatroVideoData = new BelsatroVideoData();
        belsatroVideoData.setExternal_link(url);
        videoView.setLoading(false);
        videoView.setVideoData(belsatroVideoData);
    }

    /**
     * Reads the article body before popBackStack, while the article fragment's input still exists.
     */
    private void returnFromArticle()
    {
        if (articleFragment == null)
        {
            return;
        }

        supDraft.setSubtitle(articleFragment.getBodyText());
        popBackStack();
        articleFragment = null;
        setActivityDoneButton(BelsatroSettings.getResourceString(R.string.supTitle));
    }

    /**
     * Saves the current body and images first, so the article screen reads an up-to-date draft. It
     * needs sup to be loaded because the topic comes from it; a second call while the screen is
     * open does nothing.
     */
    private void openArticle()
    {
        if (articleFragment != null)
        {
            return;
        }

        saveDraft();
        articleFragment = new ArticleEditFragment();
        articleFragment.setSupDraft(supDraft);
        articleFragment.setTopic(sup.getTopic());

        addFragment(articleFragment, true);
        setActivityDoneButton(BelsatroSettings.getResourceString(R.string.supArticleTitle));
    }

    private void saveDraft()
    {
        /* BODY CONTENT */

        String bodyText = textInput.getText().toString();
        // Example: "a\nb" becomes "a<br/>b" before it is compared and stored.
        if (!StringUtils.isNullOrEmpty(bodyText))
        {
            bodyText = bodyText.replace("\n", "<br/>");
        }

        String subtitle = supDraft.getText();
        // The subtitle follows the new body only when the draft already has text that differs.
        // Example: old text "hi" and new body "hi there" set the subtitle to "hi there"; with no
        // old text the subtitle is left as it is.
        if (!StringUtils.isNullOrEmpty(subtitle))
        {
            if (!subtitle.equals(bodyText))
            {
                supDraft.setSubtitle(bodyText);
            }
        }

        supDraft.setText(bodyText);

        /* IMAGE CONTENT */

        List<BelsatroImageData> images = new ArrayList<>();

        // With no strip adapter yet, the draft's images become an empty list.
        if (imageAdapter != null)
        {
            // Images are kept in strip order, and every entry is cast to BelsatroImageData.
            for (int i = 0; i < imageAdapter.getEntryCount(); i++)
            {
                images.add((BelsatroImageData) imageAdapter.getDataAt(i));
            }
        }

        supDraft.setImages(images);
    }

    private void loadProfile()
    {
        CacheHelpers.myProfileLoader().setDataListener((profile) ->
        {
            showProfile((BelsatroMyProfile) profile);
        }).refresh();
    }

    private void loadImage(String imageId)
    {
        CacheHelpers.imageLoader(imageId).setDataListener((image) ->
        {
            applyImage((BelsatroImageData) image);
        }).refresh();
    }

    private void onArticleLoaded(boolean success)
    {
        // A failed load, a missing loader or an empty result closes the host rather than showing a
        // partial screen.
        if (!success || articleLoader == null || articleLoader.getResult() == null)
        {
            finishHost();
            return;
        }

        supDraft.setRoot(articleLoader.getResult());
        // The content appears only after the draft's root is set from the loaded article.
        startContentPhase2();
        notifyViewCreated();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragmentSup, container, false);
        // Loading shows until onArticleLoaded or a failure path runs; loadSup finishes the host at
        // once when there are no arguments.
        startLoadingPhase2();
        loadSup();

        this.profileImage = findViewById2(R.id.supProfileImage);
        this.imageList = findViewById2(R.id.supImageList);
        this.profileName = findViewById2(R.id.supProfileName);

        BelsatroContentClickListener profileFlowClickListener = new BelsatroContentClickListener().setLink("belsatro://studio/profile");
        findViewById2(R.id.supProfileButton).setOnClickListener(profileFlowClickListener);

        // Multi-select picker; each chosen path comes back through busListener.onItemsSelected.
        BelsatroContentClickListener imagePickerClickListener = new BelsatroContentClickListener().setSelectImageRequestId(REQUEST_CODE_SUP_IMAGE_SELECT).setAllowMultiSelect(true);
        findViewById2(R.id.supAddImagesButton).setOnClickListener(imagePickerClickListener);

        this.firstOptionView = findViewById2(R.id.supFirstOption);
        this.secondOptionView = findViewById2(R.id.supSecondOption);
        this.thirdOptionView = findViewById2(R.id.supThirdOption);

        setupOption(firstOptionView, R.string.supFirstOptionLabel, R.drawable.supFirstOptionIcon);
        setupOption(secondOptionView, R.string.supSecondOptionLabel, R.drawable.supSecondOptionIcon);
        setupOption(thirdOptionView, R.string.supThirdOptionLabel, R.drawable.supThirdOptionIcon);

        firstOptionView.setOnClickListener((view) ->
        {
            this.onOptionClick(view);
        });

        secondOptionView.setOnClickListener((view) ->
        {
            this.onOptionClick(view);
        });

        thirdOptionView.setOnClickListener((view) ->
        {
            this.onOptionClick(view);
        });

        EditText url = findViewById2(R.id.supUrlInput);
        url.addTextChangedListener(urlWatcher);
        videoView = findViewById2(R.id.supVideoView);

        secondPanel = findViewById2(R.id.supSecondPanel);
        firstPanel = findViewById2(R.id.supFirstPanel);
        textInput = findViewById2(R.id.supTextInput);

        // Sets the initial panel state as if the second option had been tapped.
        onOptionClick(secondOptionView);
        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Pairs with the addListener call in onResume for the same request code.
        BelsatroSettings.getImageListeners().removeListener(REQUEST_CODE_SUP_IMAGE_SELECT, busListener);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    protected void updateContent(BelsatroScreenActivity activity, Bundle parcel)
    {
        // The strip is built only once the SUP has been read.
        if (sup == null)
        {
            return;
        }

        // Created once, so the layout manager and item decoration are not added again on later
        // updates.
        if (imageAdapter == null)
        {
            imageAdapter = new ImageStripAdapter(activity);
            imageAdapter.setCheckable(true);
            imageList.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
            imageList.setAdapter(imageAdapter);
            imageList.addItemDecoration(new GridSpacingItemDecoration(
                    BelsatroSettings.getResourceDimension(R.dimen.imageStripSpacing),
                    imageAdapter.getColumnCount(),
                    2));
        }

        // The title JSON decides whether showEditor enables the done button.
        supDraft.loadTitle((json) ->
        {
            showEditor((com.google.gson.JsonObject) json);
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        BelsatroSettings.getImageListeners().addListener(REQUEST_CODE_SUP_IMAGE_SELECT, busListener);
        // Reloads the profile on every resume so the name and picture reflect changes made in the
        // profile flow.
        loadProfile();
    }

    @Override
    public boolean canHandleBack()
    {
        return BackHandlers.defaultHandle(this);
    }

    @Override
    public void onOk()
    {
        if (posting)
        {
            return;
        }

        // The first OK opens the article screen; the next OK, with that screen open, posts.
        if (articleFragment == null)
        {
            openArticle();
            BelsatroUtil.text().hideKeyboard(textInput);
        }
        else
        {
            supDraft.loadTitle((json) ->
            {
                postSup((com.google.gson.JsonObject) json);
            });
        }
    }

    @Override
    public boolean handleBack()
    {
        // Returning true tells the caller the back press was used to leave the article screen.
        if (articleFragment != null)
        {
            returnFromArticle();
            return true;
        }

        return false;
    }

    private void applyImage(BelsatroImageData image)
    {
        // A result that arrives before updateContent has built the adapter is ignored.
        if (image == null || imageAdapter == null)
        {
            return;
        }

        imageAdapter.addImage(image);
        imageAdapter.notifyDataSetChanged();
    }

    private void readSup(String supKey, Realm realm)
    {
        BelsatroSUPData realmSup = BelsatroSUPData.getSup(realm, supKey);
        if (realmSup != null)
        {
            // copyFromRealm makes a detached copy that can be used after the transaction has
            // closed.
            sup = realm.copyFromRealm(realmSup);
        }
    }

    private void onSupRead(boolean success)
    {
        // A failed read or an unknown key closes the host.
        if (!success || sup == null)
        {
            finishHost();
            return;
        }

        loadArticle();
    }

    private void loadSup()
    {
        BaseBundle arguments = getArguments();
        if (arguments == null)
        {
            finishHost();
            return;
        }

        // Key under which the caller passes the SUP to open.
        String supKey = arguments.getString(INTENT_SUP_KEY);

        BelsatroRealmHelper.read((realm) ->
        {
            readSup(supKey, realm);
        }).onAfterTransaction((success) ->
        {
            onSupRead(success);
        }).runTransactionAsync();
    }

    private void onVideoCheck(String url, boolean isVideo)
    {
        logVerbose("isVideoUrl: %s");

        if (isVideo)
        {
            showVideo(url);
        }
        else
        {
            clearVideo();
        }
    }

    private void checkUrl(String url)
    {
        // The local URL test runs first; only likely video links go through the request, and
        // anything else clears the video at once.
        if (BelsatroUtil.link().isVideoUrl(url))
        {
            new CheckVideoUrlRequest(url).setStatusListener((isVideo) ->
            {
                onVideoCheck(url, isVideo);
            }).onFinish();

        }
        else
        {
            clearVideo();
        }
    }

    private void runUrlCheck()
    {
        logVerbose("checkUrl: %s", pendingUrl);
        checkUrl(pendingUrl);
    }

    private void clearVideo()
    {
        // Clears the draft's link and the loading state set while typing, and empties the preview.
        this.supDraft.setVideoLink(null);
        videoView.setLoading(false);
        videoView.setVideoData(null);
    }

    /**
     * Each option view holds its own label and icon children, filled from the given resources.
     */
    private void setupOption(View optionView, int labelResId, int iconResId)
    {
        TextView label = optionView.findViewById(R.id.supOptionLabel);
        ImageView icon = optionView.findViewById(R.id.supOptionIcon);
        label.setText(labelResId);
        icon.setImageResource(iconResId);
    }

    private void onPostDone(boolean success)
    {
        // Runs on both outcomes, so the content returns and OK works again.
        startContentPhase2();
        posting = false;

        if (success)
        {
            finishHost();
        }
        else
        {
            // On failure the screen stays open with the draft intact, so the user can press OK
            // again.
            Toast.makeText(getContext(), BelsatroSettings.getResourceString(R.string.supPostFailed), Toast.LENGTH_SHORT).show();
        }
    }

    private void postSup(com.google.gson.JsonObject json)
    {
        if (json == null)
        {
            logInfo("JSON is null, unable to post SUP");
            return;
        }

        // The article key is left out of the JSON sent with the post.
        json.remove("article_key");
        logVerbose("PostSUP: \n%s", json);
        // Reads the body from the open article screen, which onOk guarantees when it calls
        // loadTitle.
        String subtitle = articleFragment.getBodyText();
        supDraft.setSubtitle(subtitle);

        startLoadingPhase2();
        // Set before the request starts, so a repeated OK cannot send a second post.
        posting = true;

        new PostSupRequest(sup.getKey(), json, supDraft.isEnabled(), supDraft.getSubtitle(), supDraft.getTitle()).setStatusListener((success) ->
        {
            onPostDone(success);
        }).onFinish();
    }

    /**
     * Loads the article named by the SUP; the result arrives in onArticleLoaded.
     */
    private void loadArticle()
    {
        if (sup == null)
        {
            return;
        }

        String articleKey = sup.getArticleKey();
        articleLoader = new ArticleLoader(articleKey);
        articleLoader.setStatusListener((success) ->
        {
            onArticleLoaded(success);
        });
        articleLoader.onFinish();
    }
}
