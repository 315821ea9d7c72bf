package com.belsatro.sdk.service.image;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import androidx.collection.LruCache;

import com.airbnb.lottie.LottieAnimationView;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import app.callbacks.BitmapListener;
import app.callbacks.ImageModifier;
import app.callbacks.ProgressListener;
import app.concurrent.NamedThreadFactory;
import app.core.BelsatroSettings;
import app.log.TaggedLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Loads images for {@link ImageRequest}s: from the memory cache, the disk cache, a local file or
 * content uri, the inline mini data of a thumbnail, or over HTTP, and shows them in views on the
 * main thread. One loader per process, set up by {@link #init}.
 */
public class ImageLoader extends TaggedLogger {

    public static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;
    public static final Bitmap.Config bitmapConfig = BITMAP_CONFIG;
    /**
     * Options for {@link #loadBitmap}: full colour. The loader copies them, so they stay unchanged.
     */
    public static final BitmapFactory.Options DEFAULT_LOAD_OPTIONS = new BitmapFactory.Options();

    static {
        DEFAULT_LOAD_OPTIONS.inPreferredConfig = BITMAP_CONFIG;
    }

    /**
     * Used when the largest texture can't be read from the graphics driver.
     */
    private static final int FALLBACK_TEXTURE_SIZE = 2048;

    private static ImageLoader instance;

    private final Context context;
    private final LruCache<String, Bitmap> memoryCache;
    private final File cacheDir;
    private final File tempDir;
    private final File imageDirectory;
    private final ExecutorService networkExecutor;
    private final ExecutorService decodeExecutor;
    private final OkHttpClient httpClient;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The load each view is waiting for; touched on the main thread only.
     */
    private final Map<View, LoadTask> viewTasks = new WeakHashMap<>();
    private int maxTextureSize = -1;

    private ImageLoader(Context context, int memoryCacheSize, String directoryName, int networkThreads, int decodeThreads) {
        super("ImageLoader");
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        int cacheSize = memoryCacheSize > 0 ? memoryCacheSize : (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8);
        this.memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getAllocationByteCount();
            }
        };
        this.cacheDir = new File(this.context.getCacheDir(), directoryName);
        this.tempDir = new File(cacheDir, "temp");
        this.imageDirectory = new File(this.context.getFilesDir(), directoryName);
        this.networkExecutor = Executors.newFixedThreadPool(Math.max(1, networkThreads), new NamedThreadFactory("Belsatro-IL-net"));
        this.decodeExecutor = Executors.newFixedThreadPool(Math.max(1, decodeThreads), new NamedThreadFactory("Belsatro-IL-io"));
        this.httpClient = new OkHttpClient.Builder().readTimeout(30L, TimeUnit.SECONDS).build();
    }

    /**
     * Sets up the loader: memoryCacheSize in bytes (0 for an eighth of the heap), the folder name of
     * the disk cache, and the number of download and decode threads. A second call replaces the
     * loader.
     */
    public static void init(Context context, int memoryCacheSize, String directoryName, int networkThreads, int decodeThreads) {
        instance = new ImageLoader(context, memoryCacheSize, directoryName, networkThreads, decodeThreads);
    }

    public static ImageLoader getInstance() {
        ImageLoader result = instance;
        if (result != null) {
            return result;
        }
        throw new IllegalStateException("ImageLoader not initialized");
    }

    public static ImageLoader getImageLoader() {
        return getInstance();
    }

    /**
     * Logs the loader's work when true.
     */
    public void setDebugMode(boolean debug) {
        setEnabled(debug);
    }

    // ---- folders

    /**
     * The disk cache, also used for temporary copies of picked images.
     */
    public File getCacheDir() {
        return makeDir(cacheDir);
    }

    public File getTempDir() {
        return makeDir(tempDir);
    }

    /**
     * Where the app keeps images it made itself, such as a cropped photo before upload.
     */
    public File getImageDirectory() {
        return makeDir(imageDirectory);
    }

    private static File makeDir(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Deletes the cached image files last written before the time (ms since 1970).
     */
    public void deleteImagesOlderThan(long time) {
        int deleted = deleteOlderThan(cacheDir, time);
        logDebug("Deleted %d images older than %d", deleted, time);
    }

    private static int deleteOlderThan(File dir, long time) {
        File[] files = dir.listFiles();
        if (files == null) {
            return 0;
        }
        int count = 0;
        for (File file : files) {
            if (file.isDirectory()) {
                count += deleteOlderThan(file, time);
            } else if (file.lastModified() < time && file.delete()) {
                count++;
            }
        }
        return count;
    }

    // ---- cancelling

    /**
     * Stops the load the view waits for, so a late result can't fill it any more.
     */
    public static void cancel(View view) {
        ImageLoader loader = instance;
        if (loader == null || view == null) {
            return;
        }
        LoadTask task = loader.viewTasks.remove(view);
        if (task != null) {
            task.cancel();
        }
    }

    public static void cancelLoad(View view) {
        cancel(view);
    }

    public static void cancelImageLoad(View view) {
        cancel(view);
    }

    public static void cancelRequest(View view) {
        cancel(view);
    }

    public static void clear(View view) {
        cancel(view);
    }

    // ---- loading

    /**
     * Shows the request's image in the view: as its image in an ImageView (a Lottie view plays the
     * request's animation), as its background in any other view.
     */
    public void display(ImageRequest request, View view) {
        if (view == null) {
            load(request);
            return;
        }
        cancel(view);
        if (request == null) {
            return;
        }
        applyCrop(request, view);

        if (request.hasLottieJson() && view instanceof LottieAnimationView) {
            request.showLottie((LottieAnimationView) view);
            notifyLoaded(request, null, 0);
            return;
        }

        int width = targetWidth(request, view);
        Bitmap cached = request.getSource() != null ? memoryCache.get(memoryKey(request, width)) : null;
        if (cached != null) {
            setBitmap(view, cached);
            notifyLoaded(request, cached, width);
            return;
        }

        applyPlaceholder(view, request.getPlaceholder());
        if (request.getSource() == null) {
            // Nothing of its own to load: the thumbnail, if any, is all there is to show.
            ImageRequest thumbnail = request.getThumbnail();
            if (thumbnail != null && thumbnail.getSource() != null) {
                display(thumbnail, view);
            }
            notifyLoaded(request, null, width);
            return;
        }

        LoadTask task = new LoadTask(request, view, width);
        viewTasks.put(view, task);
        ImageRequest thumbnail = request.getThumbnail();
        if (thumbnail != null && thumbnail.getSource() != null) {
            task.thumbnailFuture = decodeExecutor.submit(() -> loadThumbnail(task, thumbnail));
        }
        task.future = executorFor(request).submit(task);
    }

    public void load(ImageRequest request, View view) {
        display(request, view);
    }

    public void loadImage(ImageRequest request, View view) {
        display(request, view);
    }

    /**
     * Loads the image without a view: the file is fetched (and kept in the disk cache), the
     * progress listener gets the file, and the load callback the bitmap.
     */
    public void load(ImageRequest request) {
        if (request == null) {
            return;
        }
        if (request.getSource() == null) {
            mainHandler.post(() -> notifyLoaded(request, null, 0));
            return;
        }
        executorFor(request).submit(() -> {
            Bitmap bitmap = null;
            int width = targetWidth(request, null);
            try {
                File file = fetch(request);
                if (request.getLoadCallback() != null) {
                    bitmap = decodeRequest(request, file, width);
                }
            } catch (IOException e) {
                logInfoThrowable(e, "Unable to load image[%s]", request.key);
                notifyFailed(request);
            }
            Bitmap result = bitmap;
            if (request.getLoadCallback() != null) {
                mainHandler.post(() -> notifyLoaded(request, result, width));
            }
        });
    }

    /**
     * Fetches the image into the disk cache, so it shows at once later.
     */
    public void preload(ImageRequest request) {
        if (request == null || request.getSource() == null) {
            return;
        }
        executorFor(request).submit(() -> {
            try {
                obtainFile(request);
            } catch (IOException e) {
                logInfoThrowable(e, "Unable to preload image[%s]", request.key);
            }
        });
    }

    /**
     * The bitmap of the request, loaded on the calling thread (not the main thread when it has to be
     * downloaded); null when it can't be loaded.
     */
    public Bitmap getBitmap(ImageRequest request) {
        if (request == null || request.getSource() == null) {
            return null;
        }
        int width = targetWidth(request, null);
        Bitmap cached = memoryCache.get(memoryKey(request, width));
        if (cached != null) {
            return cached;
        }
        try {
            return decodeRequest(request, obtainFile(request), width);
        } catch (IOException e) {
            logInfoThrowable(e, "Unable to load image[%s]", request.key);
            return null;
        }
    }

    /**
     * true when the image is in memory, in the disk cache or on the device, so no download is needed.
     */
    public boolean isCached(ImageRequest request) {
        if (request == null || request.getSource() == null) {
            return false;
        }
        String source = request.getSource();
        if (!isWebUrl(source)) {
            return true;
        }
        if (memoryCache.get(memoryKey(request, targetWidth(request, null))) != null) {
            return true;
        }
        return cacheFile(source).exists();
    }

    private ExecutorService executorFor(ImageRequest request) {
        String source = request.getSource();
        return isWebUrl(source) && !cacheFile(source).exists() ? networkExecutor : decodeExecutor;
    }

    private void loadThumbnail(LoadTask task, ImageRequest thumbnail) {
        Bitmap bitmap = getBitmap(thumbnail);
        if (bitmap == null) {
            return;
        }
        mainHandler.post(() -> {
            View view = task.view.get();
            if (view != null && !task.done && viewTasks.get(view) == task) {
                setBitmap(view, bitmap);
            }
        });
    }

    /**
     * A load waiting to fill one view.
     */
    private final class LoadTask implements Runnable {
        final ImageRequest request;
        final java.lang.ref.WeakReference<View> view;
        final int width;
        volatile boolean cancelled = false;
        boolean done = false;
        Future<?> future;
        Future<?> thumbnailFuture;

        LoadTask(ImageRequest request, View view, int width) {
            this.request = request;
            this.view = new java.lang.ref.WeakReference<>(view);
            this.width = width;
        }

        void cancel() {
            cancelled = true;
            if (future != null) {
                future.cancel(false);
            }
            if (thumbnailFuture != null) {
                thumbnailFuture.cancel(false);
            }
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            Bitmap bitmap = null;
            try {
                bitmap = decodeRequest(request, fetch(request), width);
            } catch (IOException e) {
                logInfoThrowable(e, "Unable to load image[%s]", request.key);
            }
            Bitmap result = bitmap;
            mainHandler.post(() -> deliver(result));
        }

        private void deliver(Bitmap bitmap) {
            done = true;
            View target = view.get();
            if (cancelled || target == null || viewTasks.get(target) != this) {
                return;
            }
            viewTasks.remove(target);
            if (bitmap != null) {
                if (request.isCrossFade() && target instanceof ImageView && ((ImageView) target).getDrawable() != null) {
                    crossFade((ImageView) target, bitmap, request.getCrossFadeDuration());
                } else {
                    setBitmap(target, bitmap);
                    startEnterAnimation(target, request);
                }
            } else {
                applyPlaceholder(target, request.getErrorPlaceholder());
            }
            notifyLoaded(request, bitmap, width);
        }
    }

    // ---- fetching

    /**
     * obtainFile, then tells the request's progress listener which file holds the image.
     */
    private File fetch(ImageRequest request) throws IOException {
        File file = obtainFile(request);
        ProgressListener listener = request.getProgressListener();
        if (listener != null && file != null) {
            listener.onFileSaved(file);
        }
        return file;
    }

    /**
     * The local file that holds the request's image, downloading it first when it is a web url;
     * null for inline mini data.
     */
    private File obtainFile(ImageRequest request) throws IOException {
        String source = request.getSource();
        ProgressListener listener = request.getProgressListener();
        if (isWebUrl(source)) {
            File cached = cacheFile(source);
            if (cached.exists()) {
                return cached;
            }
            File temp = new File(getTempDir(), UUID.randomUUID().toString());
            download(source, temp, listener);
            if (!request.useDiskCache()) {
                return temp;
            }
            getCacheDir();
            if (!temp.renameTo(cached)) {
                return temp;
            }
            return cached;
        }
        if (source.startsWith("/")) {
            return new File(source);
        }
        Uri uri = Uri.parse(source);
        String scheme = uri.getScheme();
        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            return new File(uri.getPath());
        }
        if (ContentResolver.SCHEME_CONTENT.equals(scheme) || ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme)) {
            File temp = new File(getTempDir(), "temp_" + UUID.randomUUID().toString());
            InputStream in = null;
            OutputStream out = null;
            try {
                in = context.getContentResolver().openInputStream(uri);
                if (in == null) {
                    throw new IOException("No content for " + source);
                }
                out = new FileOutputStream(temp);
                copy(in, out, -1, listener);
            } finally {
                BelsatroUtil.file().close(in, out);
            }
            return temp;
        }
        // Neither a url nor a path: the inline mini data of a thumbnail.
        return null;
    }

    private void download(String url, File target, ProgressListener listener) throws IOException {
        logDebug("Downloading[%s]", url);
        Request request = new Request.Builder().url(url).get().build();
        try (Response response = httpClient.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(target)) {
                copy(in, out, body.contentLength(), listener);
            }
        } catch (IOException e) {
            if (target.exists() && !target.delete()) {
                logDebug("Unable to delete[%s]", target);
            }
            throw e;
        }
    }

    private static void copy(InputStream in, OutputStream out, long length, ProgressListener listener) throws IOException {
        byte[] buffer = new byte[8192];
        long copied = 0;
        int lastPercent = -1;
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            copied += read;
            if (listener != null && length > 0) {
                int percent = (int) (copied * 100 / length);
                if (percent != lastPercent) {
                    lastPercent = percent;
                    listener.onProgress(percent);
                }
            }
        }
        out.flush();
    }

    private File cacheFile(String url) {
        return new File(cacheDir, md5(url));
    }

    private static boolean isWebUrl(String source) {
        return source != null && (source.startsWith("http://") || source.startsWith("https://"));
    }

    private static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(text.hashCode());
        }
    }

    // ---- decoding

    /**
     * Decodes the file (or the inline mini data), applies the circle and the modifier, and keeps
     * the result in the memory cache unless the request says not to.
     */
    private Bitmap decodeRequest(ImageRequest request, File file, int width) {
        Bitmap bitmap;
        if (file != null) {
            bitmap = loadBitmap(file, width, DEFAULT_LOAD_OPTIONS);
        } else {
            bitmap = decodeMiniData(request.getSource());
        }
        if (bitmap == null) {
            return null;
        }
        if (request.isCircular()) {
            bitmap = BelsatroUtil.image().getCircularBitmap(bitmap);
        }
        ImageModifier modifier = request.getModifier();
        if (modifier != null) {
            bitmap = modifier.modify(bitmap);
        }
        if (bitmap != null && request.useMemoryCache()) {
            memoryCache.put(memoryKey(request, width), bitmap);
        }
        return bitmap;
    }

    private Bitmap decodeMiniData(String data) {
        try {
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            if (bytes.length < 4) {
                return null;
            }
            return JpegThumbnail.decode(bytes, context);
        } catch (IllegalArgumentException e) {
            logInfoThrowable(e, "Not a thumbnail[%s]", data);
            return null;
        }
    }

    /**
     * Decodes the file for a target width of maxSize (0 or less for full size), halving it while
     * the half is still as wide as that, and as often as the largest texture needs; so a picture
     * never comes out narrower than its target.
     */
    public Bitmap loadBitmap(File file, int maxSize, BitmapFactory.Options options) {
        if (file == null || !file.exists()) {
            return null;
        }
        int limit = getMaxTextureSize();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        int sampleSize = 1;
        if (bounds.outWidth > 0 && bounds.outHeight > 0) {
            while ((maxSize > 0 && bounds.outWidth / (sampleSize * 2) >= maxSize)
                    || bounds.outWidth / sampleSize > limit || bounds.outHeight / sampleSize > limit) {
                sampleSize *= 2;
            }
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        if (options != null) {
            decode.inPreferredConfig = options.inPreferredConfig;
            decode.inMutable = options.inMutable;
        }
        decode.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), decode);
        logDebug("Decoded[%s] sample[%d]", file.getName(), sampleSize);
        return bitmap;
    }

    /**
     * Writes the input image to the output file, scaled down so neither side is over maxSize; filter
     * smooths the scaling. Returns the output file, or null when the input can't be read.
     */
    public File scaleImage(File input, File output, int maxSize, boolean filter, Bitmap.CompressFormat format, int quality) {
        Bitmap bitmap = loadBitmap(input, maxSize, DEFAULT_LOAD_OPTIONS);
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width > maxSize || height > maxSize) {
            float scale = Math.min((float) maxSize / width, (float) maxSize / height);
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), filter);
        }
        try (OutputStream out = new FileOutputStream(output)) {
            bitmap.compress(format, quality, out);
        } catch (IOException e) {
            logInfoThrowable(e, "Unable to write[%s]", output);
            return null;
        }
        return output;
    }

    /**
     * Writes the bitmap to the file as a JPEG in the app's upload quality.
     */
    public void saveBitmap(Bitmap bitmap, File file) {
        if (bitmap == null || file == null) {
            return;
        }
        File parent = file.getParentFile();
        if (parent != null) {
            makeDir(parent);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, BelsatroSettings.getCache().getJpegQuality(), out);
        } catch (IOException e) {
            logInfoThrowable(e, "Unable to save bitmap[%s]", file);
        }
    }

    /**
     * The widest and highest bitmap the graphics driver can draw.
     */
    public int getMaxTextureSize() {
        if (maxTextureSize > 0) {
            return maxTextureSize;
        }
        int size = 0;
        try {
            size = readMaxTextureSize();
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            logDebugThrowable(e, "Unable to read max texture size");
        }
        maxTextureSize = size > 0 ? size : FALLBACK_TEXTURE_SIZE;
        return maxTextureSize;
    }

    private static int readMaxTextureSize() {
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display == null || display == EGL14.EGL_NO_DISPLAY) {
            return 0;
        }
        int[] version = new int[2];
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            return 0;
        }
        try {
            int[] attributes = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
                return 0;
            }
            int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
            EGLContext eglContext = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
            int[] surfaceAttributes = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE};
            EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0], surfaceAttributes, 0);
            EGL14.eglMakeCurrent(display, surface, surface, eglContext);
            int[] size = new int[1];
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, size, 0);
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, eglContext);
            return size[0];
        } finally {
            EGL14.eglTerminate(display);
        }
    }

    // ---- showing

    /**
     * The width the bitmap is decoded for: the request's size, else the view's width, else the
     * screen's; 0 (no limit but the largest texture) for a full size request. A view that wraps
     * its content has no width of its own until its picture is in it (a size-less placeholder
     * gives it 1 px), so its width is no target.
     */
    private int targetWidth(ImageRequest request, View view) {
        if (request.isFullSize()) {
            return 0;
        }
        if (request.getImageSize() != null) {
            return request.getImageSize().maxWidth;
        }
        if (view != null && view.getWidth() > 0 && (view.getLayoutParams() == null
                || view.getLayoutParams().width != ViewGroup.LayoutParams.WRAP_CONTENT)) {
            return view.getWidth();
        }
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    private static String memoryKey(ImageRequest request, int width) {
        StringBuilder key = new StringBuilder(request.getSource()).append('|').append(width);
        if (request.isCircular()) {
            key.append("|circle");
        }
        if (request.getModifier() != null) {
            key.append('|').append(request.getModifier().getClass().getName());
        }
        return key.toString();
    }

    private static void applyCrop(ImageRequest request, View view) {
        Boolean crop = request.getCropImage();
        if (crop != null && view instanceof ImageView) {
            ((ImageView) view).setScaleType(crop ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        }
    }

    private static void applyPlaceholder(View view, Integer placeholder) {
        if (placeholder == null) {
            return;
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageResource(placeholder);
        } else {
            view.setBackgroundResource(placeholder);
        }
    }

    private static void setBitmap(View view, Bitmap bitmap) {
        if (view instanceof ImageView) {
            ((ImageView) view).setImageBitmap(bitmap);
        } else {
            view.setBackground(new BitmapDrawable(view.getResources(), bitmap));
        }
    }

    private static void crossFade(ImageView view, Bitmap bitmap, int duration) {
        Drawable[] layers = {view.getDrawable(), new BitmapDrawable(view.getResources(), bitmap)};
        TransitionDrawable transition = new TransitionDrawable(layers);
        transition.setCrossFadeEnabled(true);
        view.setImageDrawable(transition);
        transition.startTransition(duration);
    }

    private static void startEnterAnimation(View view, ImageRequest request) {
        if (!request.isAnimated()) {
            return;
        }
        Animation animation = request.getEnterAnimation();
        if (animation == null) {
            animation = new AlphaAnimation(0f, 1f);
            animation.setDuration(200L);
        }
        view.startAnimation(animation);
    }

    private static void notifyFailed(ImageRequest request) {
        ImageLoadListener listener = request.getImageLoadListener();
        if (listener != null) {
            listener.onFail(-1);
        }
    }

    private static void notifyLoaded(ImageRequest request, Bitmap bitmap, int width) {
        BitmapListener callback = request.getLoadCallback();
        if (callback != null) {
            callback.onBitmapLoaded(request.key, bitmap, width);
        }
    }
}
