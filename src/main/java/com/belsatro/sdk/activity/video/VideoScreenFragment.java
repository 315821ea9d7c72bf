/*
 * Hosts a full-screen video player screen. onCreateView sets sensor orientation, inflates the
 * player and finishes the host when no video id argument is given; otherwise it enters window full
 * screen once the shared-element transition ends. updateContent reads the video id, play state and
 * position from a bundle, loads a detached copy of the video from Realm asynchronously, and
 * applies it to the player. A thumbnail is then chosen from the video's image, an image_id in its
 * custom data, or an intent_image_id argument, with ids resolved through a cached image loader.
 * Image callbacks arriving after the fragment has lost its context are ignored.
 */
package com.belsatro.sdk.activity.video;

import com.belsatro.sdk.R;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.Transition;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.belsatro.sdk.activity.content.BaseContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.Realm;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import app.ui2.BaseActivity;

import app.resources2.CacheHelpers;
import app.resources2.ResourceIds;

import util.StringUtils;

public class VideoScreenFragment extends BaseContentFragment {

    private BelsatroVideoView videoView;

    private BelsatroVideoData videoData;
    /**
     * The last thumbnail applied to the player; loadThumbnailById reuses it when the same image id
     * is asked for again.
     */
    private BelsatroImageData thumbnailData;

    private void applyThumbnail(BelsatroImageData thumbnailData) {
        this.thumbnailData = thumbnailData;
        videoView.setThumbnail(thumbnailData);
    }

    /**
     * Fallback order: the video's own image, then image_id from custom_data, then the
     * intent_image_id argument. If none of these yields anything, null is applied, which clears
     * the thumbnail.
     */
    private void loadThumbnail(BelsatroVideoData videoData) {
        BelsatroImageData thumbnailData = videoData != null ? videoData.getImage() : null;

        String thumbnailId = null;
        if (thumbnailData == null) {
            JSONObject customData = (videoData != null) ? videoData.getCustom_data() : null;
            thumbnailId = getImageIdFromCustomData(customData);
            if (!StringUtils.isNullOrEmpty(thumbnailId)) {
                loadThumbnailById(thumbnailId);
                return;
            }
        }
        if (thumbnailData == null) {
            Bundle b = getArguments();
            if (b != null) {
                thumbnailId = b.getString("intent_image_id");
                if (!StringUtils.isNullOrEmpty(thumbnailId)) {
                    loadThumbnailById(thumbnailId);
                    return;
                }
            }
        }
        applyThumbnail(thumbnailData);
    }

    private String getImageIdFromCustomData(JSONObject customData) {
        if (customData == null) {
            return null;
        }
        // optString returns an empty string when the key is missing, which the caller's
        // null-or-empty check rejects.
        return customData.optString("image_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        if (activity != null) {
            // Lets the screen rotate with the device sensor while the video screen is shown.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        rootView = inflater.inflate(R.layout.fragment_video_screen, container, false);
        ProgressBar progressBar = rootView.findViewById(R.id.video_screen_progress);
        videoView = rootView.findViewById(R.id.video_screen_player);
        // Marks the player as running in a full-screen context.
        videoView.setFullScreenContext(true);
        BelsatroUtil
                .color()
                .setupSpinnerColorResource(progressBar, R.color.spinner_color);
        Bundle b = getArguments();
        // With no arguments or no video id there is nothing to show, so the host is finished and
        // the view is still returned.
        if (b == null) {
            finishHost();
            return rootView;
        }
        String videoId = b.getString("intent_video_id", null);
        if (TextUtils.isEmpty(videoId)) {
            finishHost();
            return rootView;
        }
        enterFullscreenAfterTransition();
        notifyViewCreated();
        return rootView;
    }

    private void enterFullscreen() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    private void enterFullscreenAfterTransition() {
        Activity activity = (BaseActivity) getActivity();
        if (activity == null) {
            return;
        }

        Transition transition = activity.getWindow().getSharedElementEnterTransition();
        // Waits for a running shared-element transition of positive duration; otherwise it enters
        // full screen at once.
        if (transition != null && transition.getDuration() > 0) {
            transition.addListener(new Transition.TransitionListener()
            {
                @Override
                public void onTransitionStart(Transition transition)
                {
                    logVerbose("onTransitionStart");
                }

                @Override
                public void onTransitionEnd(Transition transition)
                {
                    logVerbose("onTransitionEnd");
                    // Removing the listener keeps it from firing again. Both end and cancel enter
                    // full screen, so an interrupted transition still reaches full screen.
                    transition.removeListener(this);
                    enterFullscreen();
                }

                @Override
                public void onTransitionCancel(Transition transition)
                {
                    logVerbose("onTransitionCancel");
                    transition.removeListener(this);
                    enterFullscreen();
                }

                @Override
                public void onTransitionPause(Transition transition)
                {
                    logVerbose("onTransitionPause");
                }

                @Override
                public void onTransitionResume(Transition transition)
                {
                    logVerbose("onTransitionResume");
                }
            });
        } else {
            enterFullscreen();
        }
    }

    @Override
    public void onDestroy() {
        Context context = getContext();
        if (context instanceof AppCompatActivity) {
            ((AppCompatActivity) context).overridePendingTransition(0, 0);
        }
        super.onDestroy();
    }

    @Override
    protected void updateContent(BelsatroScreenActivity activity, Bundle b) {
        // Skips updates once the fragment has no context.
        if (getContext() == null) {
            return;
        }

        String videoId = b.getString("intent_video_id", null);
        boolean playing = b.getBoolean("intent_is_playing", false);
        long position = b.getLong("intent_position", 0);

        BelsatroVideoData oldVideoData = videoData;
        // Returns early when the same video id is already loaded, so repeated updates do not
        // reload it or reset playback.
        if (oldVideoData != null && !TextUtils.isEmpty(videoId)
                && videoId.equals(oldVideoData.getVideo_id())) {
            // return if screen already has video loaded
            return;
        }

        // An empty id clears the player and the thumbnail.
        if (TextUtils.isEmpty(videoId)) {
            videoData = null;
            videoView.setVideoData(null);
            loadThumbnail(null);
            return;
        }

        // The query runs in an async Realm transaction. onVideoLoaded receives the result, which
        // may be null when no video has that id.
        BelsatroRealmHelper.transaction(r -> queryVideoCopy(videoId, r))
                .onResult(response -> onVideoLoaded(playing, position, response))
                .runTransactionAsync();
    }

    private static BelsatroVideoData queryVideoCopy(String videoId, Realm realm) {
        BelsatroVideoData result = BelsatroVideoData.getSingleVideo(realm, videoId);
        if (result != null) {
            // copyFromRealm returns an unmanaged copy, so the object can be used after the
            // transaction's Realm is closed.
            return realm.copyFromRealm(result);
        }
        return result;
    }

    private void onVideoLoaded(boolean playing, long position, BelsatroVideoData result) {
        videoData = result;
        // Playback is requested before the data is set and the seek applied.
        if (playing) {
            videoView.play();
        }
        videoView.setVideoData(videoData);
        videoView.seekTo(position);
        loadThumbnail(videoData);
    }

    private void loadThumbnailById(String imageId) {
        if (StringUtils.isNullOrEmpty(imageId)) {
            applyThumbnail(null);
            return;
        }
        // Reuses the current thumbnail when its image id matches, avoiding a new load.
        if (this.thumbnailData != null && imageId.equals(this.thumbnailData.getImage_id())) {
            applyThumbnail(thumbnailData);
            return;
        }
        // Refreshes through the cache with a 14-day update interval (1,209,600,000 ms); the result
        // arrives in onImageLoaded, and a failure in onImageError.
        CacheHelpers.imageLoader(imageId)
                .setUpdateInterval(TimeUnit.DAYS.toMillis(14))
                .setDataListener(image -> onImageLoaded((BelsatroImageData) image))
                .setErrorListener(this::onImageError)
                .refresh();
    }

    private void onImageLoaded(BelsatroImageData image) {
        // Drops results that arrive after the fragment has lost its context.
        if (getContext() == null) {
            return;
        }
        applyThumbnail(image);
    }

    private void onImageError(int httpCode, String error) {
        if (getContext() == null) {
            return;
        }
        // On a load error the thumbnail is cleared.
        applyThumbnail(null);
    }
}
