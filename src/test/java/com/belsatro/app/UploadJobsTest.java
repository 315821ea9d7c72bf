/*
 * Runs one Robolectric test of picking, cropping and uploading a picture, with two small lookup
 * helpers. The test starts the app, waits for a session, opens the image picker from a
 * select-image intent, and feeds it a red JPEG written to the cache directory. It builds the crop
 * screen that the picker starts, labels the picture, presses Done, and then polls Realm for an
 * image with that label. Last, it fetches that image's file from the backend over HTTP and checks
 * that the picked file's bytes did not change.
 */
package com.belsatro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.BelsatroImageData;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.content.BelsatroContentClickListener;
import app.core.BelsatroSettings;
import app.imagepicker.SelectImageFragment;

/** Job J41: image upload from the picker, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.FreshApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadJobsTest {

    /**
     * J40/J41: a picture from the gallery opens the crop screen from the picker; its Done uploads
     * the cropped picture, which the backend keeps and serves. (Native graphics: the crop screen
     * decodes and crops real pictures.)
     */
    @Test
    public void uploadSendsCroppedPictureToBackend() throws Exception {
        // The picker is opened only once the data store reports a logged-in session, waiting up to
        // 10 s.
        AppRun.startApp();
        assertTrue(AppRun.runUntil(10000, BelsatroSettings.getDataStore()::isLoggedIn));
        Intent pick = new BelsatroContentClickListener().setSelectImageRequestId(7006)
                .createIntent(RuntimeEnvironment.getApplication());
        // setup() takes the activity through create, start and resume; the picker fragment may be
        // attached later, so the test polls for it.
        BelsatroScreenActivity picker = Robolectric.buildActivity(BelsatroScreenActivity.class, pick).setup().get();
        assertTrue(AppRun.runUntil(5000, () -> fragment(picker, SelectImageFragment.class) != null));
        // A 400x300 solid red bitmap is written as JPEG at quality 90; its bytes are read back now
        // so the last assertion can compare them.
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        byte[] picked = java.nio.file.Files.readAllBytes(file.toPath());
        // What the gallery answers: the picked picture's uri.
        fragment(picker, SelectImageFragment.class).returnImage(Uri.fromFile(file));
        // Robolectric records the activity that returnImage starts instead of showing it, so the
        // test builds that crop screen from the recorded intent.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        BelsatroScreenActivity crop = Robolectric.buildActivity(BelsatroScreenActivity.class, next).setup().get();
        // The progress bar turns GONE once the crop screen has loaded the picture; the idle second
        // after that lets work still queued on the looper run.
        assertTrue(AppRun.runUntil(10000, () -> crop.findViewById(R.id.progressBar).getVisibility() == View.GONE));
        AppRun.idle(1000);
        ((EditText) crop.findViewById(R.id.editTextLabel)).setText("Red square");
        View done = viewWithText(crop.getWindow().getDecorView(), crop.getString(R.string.done));
        assertNotNull(done);
        // The Done text may sit inside a clickable container, so the search climbs parents until
        // it reaches a clickable view.
        while (!done.isClickable()) {
            done = (View) done.getParent();
        }
        done.performClick();
        assertTrue(AppRun.runUntil(10000, crop::isFinishing));
        // A one-element array lets the polling lambda keep the image id it reads from Realm.
        String[] id = {null};
        assertTrue(AppRun.runUntil(10000, () -> (id[0] = BelsatroRealmHelper.read(realm -> {
            BelsatroImageData image =
                    realm.where(BelsatroImageData.class).equalTo("title", "Red square").findFirst();
            return image != null ? image.getImage_id() : null;
        }).getData()) != null));
        // The backend serves the kept file at /images/<id>/file; a 200 status and a decodable
        // image show the upload arrived.
        HttpURLConnection kept = (HttpURLConnection)
                new URL("http://localhost:" + AppRun.backend().getPort() + "/images/" + id[0] + "/file").openConnection();
        assertEquals(200, kept.getResponseCode());
        assertNotNull(ImageIO.read(kept.getInputStream()));
        // The crop and the upload leave the user's own picture as it was.
        assertArrayEquals(picked, java.nio.file.Files.readAllBytes(file.toPath()));
    }

    /**
     * Depth-first, in child order: it returns the first shown TextView whose text equals the given
     * string exactly, and null if there is none.
     */
    private static View viewWithText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Only fragments in the activity's own support fragment manager are searched, not their child
     * fragments; the first one of the type wins, or null.
     */
    private static <T extends Fragment> T fragment(BelsatroScreenActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }
}
