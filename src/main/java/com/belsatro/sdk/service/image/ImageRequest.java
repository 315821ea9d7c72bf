package com.belsatro.sdk.service.image;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.airbnb.lottie.LottieAnimationView;

import app.callbacks.BitmapListener;
import app.callbacks.ImageModifier;
import app.callbacks.ProgressListener;
import app.media2.ImageSize;

import util.StringUtils;

import java.io.File;

/**
 * One image to load: where it comes from (a web url, a local file or content uri, or the inline
 * mini data of a thumbnail), how it is shown (placeholder, thumbnail, size, crop, circle,
 * animation, Lottie) and who hears about it. The {@link ImageLoader} does the loading; the
 * setters return the request so they can be chained.
 */
public class ImageRequest {

    /**
     * Bit of {@link #setCacheMode(int)}: the loaded file is not kept in the disk cache.
     */
    public static final int CACHE_NO_DISK = 1;
    /**
     * Bit of {@link #setCacheMode(int)}: the decoded bitmap is not kept in the memory cache.
     */
    public static final int CACHE_NO_MEMORY = 2;

    public final String url;
    /**
     * What the caches know this image by: the url, or the mini data when there is no url.
     */
    public String key;

    private String imageId;
    private String thumbnailUrl;
    private ImageRequest thumbnail;
    private Integer placeholder;
    private Integer errorPlaceholder;
    private int cacheMode = 0;
    private double aspectRatio = -1;
    private ImageSize imageSize;
    private boolean fullSize = false;
    private Boolean cropImage;
    private boolean circular = false;
    private ImageModifier modifier;
    private Animation enterAnimation;
    private boolean animated = true;
    private boolean crossFade = false;
    private int crossFadeDuration = 400;
    private BitmapListener loadCallback;
    private ProgressListener progressListener;
    private ImageLoadListener imageLoadListener;

    private String lottieJson;
    private int repeatCount = 0;
    private int minFrame = 0;
    private int maxFrame = 0;
    private boolean autoPlay = true;
    private boolean canPause = false;
    private boolean background = false;

    public ImageRequest(String url) {
        this.url = StringUtils.isNullOrEmpty(url) ? null : url;
        this.key = this.url;
    }

    public static ImageRequest of(String url) {
        return new ImageRequest(url);
    }

    // ---- source

    public ImageRequest setImageId(String imageId) {
        this.imageId = imageId;
        return this;
    }

    public String getImageId() {
        return imageId;
    }

    /**
     * The small stand-in for a request without a url: the base64 mini data of the image, or a url.
     */
    public ImageRequest setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = StringUtils.isNullOrEmpty(thumbnailUrl) ? null : thumbnailUrl;
        if (url == null) {
            key = this.thumbnailUrl;
        }
        return this;
    }

    /**
     * Shown while this request loads, until this request's own image arrives.
     */
    public ImageRequest setThumbnail(ImageRequest thumbnail) {
        this.thumbnail = thumbnail;
        return this;
    }

    ImageRequest getThumbnail() {
        return thumbnail;
    }

    /**
     * The url, or the thumbnail source when there is no url; null when there is nothing to load.
     */
    String getSource() {
        return url != null ? url : thumbnailUrl;
    }

    // ---- placeholders

    /**
     * A drawable or color resource shown until the image is there; null leaves the view as it is.
     */
    public ImageRequest setPlaceholder(Integer placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    Integer getPlaceholder() {
        return placeholder;
    }

    /**
     * A drawable or color resource shown when the image can't be loaded.
     */
    public ImageRequest setErrorPlaceholder(Integer errorPlaceholder) {
        this.errorPlaceholder = errorPlaceholder;
        return this;
    }

    Integer getErrorPlaceholder() {
        return errorPlaceholder;
    }

    // ---- caching

    /**
     * Bits {@link #CACHE_NO_DISK} and {@link #CACHE_NO_MEMORY}; 0 keeps the image in both caches.
     */
    public ImageRequest setCacheMode(int cacheMode) {
        this.cacheMode = cacheMode;
        return this;
    }

    /**
     * false keeps the decoded bitmap out of the memory cache (large images).
     */
    public ImageRequest setCacheable(boolean cacheable) {
        if (cacheable) {
            cacheMode &= ~CACHE_NO_MEMORY;
        } else {
            cacheMode |= CACHE_NO_MEMORY;
        }
        return this;
    }

    boolean useDiskCache() {
        return (cacheMode & CACHE_NO_DISK) == 0;
    }

    boolean useMemoryCache() {
        return (cacheMode & CACHE_NO_MEMORY) == 0;
    }

    // ---- size and shape

    /**
     * Width divided by height of the image, -1 when unknown.
     */
    public ImageRequest setAspectRatio(double aspectRatio) {
        this.aspectRatio = aspectRatio;
        return this;
    }

    public double getAspectRatio() {
        return aspectRatio;
    }

    /**
     * The bitmap is decoded no wider than the size's max width.
     */
    public ImageRequest setImageSize(ImageSize imageSize) {
        this.imageSize = imageSize;
        return this;
    }

    ImageSize getImageSize() {
        return imageSize;
    }

    /**
     * true decodes the bitmap at its full size (up to the largest texture), not fitted to the view.
     */
    public ImageRequest setFullSize(boolean fullSize) {
        this.fullSize = fullSize;
        return this;
    }

    boolean isFullSize() {
        return fullSize;
    }

    /**
     * true fills the view and crops what does not fit, false fits the whole image in the view.
     * Left unset, the view's own scale type stays.
     */
    public ImageRequest setCropImage(boolean cropImage) {
        this.cropImage = cropImage;
        return this;
    }

    Boolean getCropImage() {
        return cropImage;
    }

    /**
     * true cuts the bitmap to a circle.
     */
    public ImageRequest setCircular(boolean circular) {
        this.circular = circular;
        return this;
    }

    boolean isCircular() {
        return circular;
    }

    /**
     * A change made to the bitmap after it is decoded; null for none.
     */
    public ImageRequest applyImageStyle(ImageModifier modifier) {
        this.modifier = modifier;
        return this;
    }

    ImageModifier getModifier() {
        return modifier;
    }

    // ---- animation

    /**
     * Played on the view when the image arrives from disk or network.
     */
    public ImageRequest setEnterAnimation(Animation enterAnimation) {
        this.enterAnimation = enterAnimation;
        return this;
    }

    public ImageRequest setAnimation(Animation animation) {
        return setEnterAnimation(animation);
    }

    public ImageRequest setFadeInAnimation(Animation animation) {
        return setEnterAnimation(animation);
    }

    /**
     * false shows the image without the enter animation or the default fade-in.
     */
    public ImageRequest setAnimated(boolean animated) {
        this.animated = animated;
        return this;
    }

    public ImageRequest setFadeIn(boolean fadeIn) {
        return setAnimated(fadeIn);
    }

    /**
     * true fades from the image the view shows to the new one, in place of the enter animation.
     */
    public ImageRequest setCrossFade(boolean crossFade) {
        this.crossFade = crossFade;
        return this;
    }

    public ImageRequest setCrossFadeDuration(int crossFadeDuration) {
        this.crossFadeDuration = crossFadeDuration;
        return this;
    }

    boolean isCrossFade() {
        return crossFade;
    }

    int getCrossFadeDuration() {
        return crossFadeDuration;
    }

    Animation getEnterAnimation() {
        return enterAnimation;
    }

    boolean isAnimated() {
        return animated;
    }

    // ---- Lottie

    /**
     * A Lottie animation that a Lottie view plays in place of the bitmap.
     */
    public ImageRequest setLottieJson(String lottieJson) {
        this.lottieJson = lottieJson;
        return this;
    }

    public boolean hasLottieJson() {
        return !StringUtils.isNullOrEmpty(lottieJson);
    }

    public ImageRequest setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
        return this;
    }

    public ImageRequest setMinFrame(int minFrame) {
        this.minFrame = minFrame;
        return this;
    }

    public ImageRequest setMaxFrame(int maxFrame) {
        this.maxFrame = maxFrame;
        return this;
    }

    public ImageRequest setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        return this;
    }

    /**
     * true lets a tap on the view pause and resume the animation.
     */
    public ImageRequest setCanPause(boolean canPause) {
        this.canPause = canPause;
        return this;
    }

    /**
     * Kept with the animation settings of the image data; the loader plays the animation the same
     * way either way.
     */
    public ImageRequest setBackground(boolean background) {
        this.background = background;
        return this;
    }

    /**
     * Plays the Lottie animation in the view.
     */
    void showLottie(LottieAnimationView view) {
        view.setAnimationFromJson(lottieJson, key);
        view.setRepeatCount(repeatCount);
        if (maxFrame > minFrame) {
            view.setMinAndMaxFrame(minFrame, maxFrame);
        } else if (minFrame > 0) {
            view.setMinFrame(minFrame);
        }
        if (canPause && !view.hasOnClickListeners()) {
            view.setOnClickListener(v -> {
                if (view.isAnimating()) {
                    view.pauseAnimation();
                } else {
                    view.resumeAnimation();
                }
            });
        }
        if (autoPlay) {
            view.playAnimation();
        }
    }

    // ---- listeners

    /**
     * Told on the main thread when the bitmap is there (null when it could not be loaded).
     */
    public ImageRequest setLoadCallback(BitmapListener loadCallback) {
        this.loadCallback = loadCallback;
        return this;
    }

    /**
     * Told how far the download is and, on a worker thread, which local file holds the image.
     */
    public ImageRequest setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    public ImageRequest setTransformation(ProgressListener progressListener) {
        return setProgressListener(progressListener);
    }

    /**
     * This request with both listeners set, ready to be loaded.
     */
    public ImageRequest createLoader(BitmapListener loadCallback, ProgressListener progressListener) {
        this.loadCallback = loadCallback;
        this.progressListener = progressListener;
        return this;
    }

    /**
     * Told, on a worker thread, how far the download is and which local file holds the image, and
     * when a load without a view can't get the image. Takes the place of the progress listener.
     */
    public ImageRequest setImageLoadListener(ImageLoadListener imageLoadListener) {
        this.imageLoadListener = imageLoadListener;
        return setProgressListener(new ProgressListener() {
            @Override
            public void onProgress(int progress) {
                imageLoadListener.onProgress(progress);
            }

            @Override
            public void onFileSaved(File file) {
                imageLoadListener.onSuccess(file);
            }

            @Override
            public void onVolumeChanged(float vol) {
            }
        });
    }

    ImageLoadListener getImageLoadListener() {
        return imageLoadListener;
    }

    BitmapListener getLoadCallback() {
        return loadCallback;
    }

    ProgressListener getProgressListener() {
        return progressListener;
    }

    // ---- loading

    /**
     * Loads the image into the view: into an ImageView as its image, into any other view as its
     * background.
     */
    public void loadInto(View view) {
        ImageLoader.getInstance().display(this, view);
    }

    public void into(View view) {
        loadInto(view);
    }

    public void to(View view) {
        loadInto(view);
    }

    public void showIn(View view) {
        loadInto(view);
    }

    public void loadImage(ImageView view) {
        loadInto(view);
    }

    @Override
    public String toString() {
        return "ImageRequest[" + key + "]";
    }
}
