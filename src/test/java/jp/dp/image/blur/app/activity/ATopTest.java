/*
 * Drives the pick flow from the launcher to the editor. Clicking the pick button must start a
 * GET_CONTENT request for images. A picker result carrying a file URI must start AEdit and store
 * that URI string under the picture key. AEdit, built from the started intent, must then show the
 * picture sized to the screen width; the default preferences and that intent are all the two
 * activities share here.
 */
package jp.dp.image.blur.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The app's start: the launcher ATop shows its screen, the user picks a picture, and the editor
 * opens on it.
 */
@RunWith(RobolectricTestRunner.class)
public class ATopTest {

    /**
     * Gives each run a new folder that JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pickedPictureOpensInEdit() throws Exception {
        ATop top = Robolectric.buildActivity(ATop.class).setup().get();
        top.findViewById(com.blurry.image.background.R.id.top_pick).performClick();
        ShadowActivity shadow = shadowOf(top);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // A real 64x48 PNG is written so that AEdit decodes an actual image from the URI.
        File png = tmp.newFile("p.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            out.write(EditorTestSupport.picture());
        }
        Uri uri = Uri.fromFile(png);
        // Delivers the result to ATop's onActivityResult as if the picker had returned this
        // picture.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

        Intent started = shadow.getNextStartedActivity();
        assertEquals(AEdit.class.getName(), started.getComponent().getClassName());
        assertEquals(uri.toString(), PreferenceManager.getDefaultSharedPreferences(top)
                .getString(top.getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Inverse), null));

        // Must come before AEdit is built, so its AsyncTasks run in line and the following idle
        // leaves the picture fully loaded.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AEdit edit = Robolectric.buildActivity(AEdit.class, started).setup().get();
        EditorTestSupport.idle();
        assertNotNull(EditorTestSupport.view(edit));
        // The picture fitted to the screen width that ATop stored.
        int width = top.getResources().getDisplayMetrics().widthPixels;
        ViewGroup.LayoutParams lp = edit.findViewById(com.blurry.image.background.R.id.layout_edit).getLayoutParams();
        assertEquals(width, lp.width);
        // Height keeps the picture's aspect: on a 320px-wide screen, 320 * 48 / 64 = 240;
        // multiplying before dividing avoids early integer truncation.
        assertEquals(width * EditorTestSupport.H / EditorTestSupport.W, lp.height);
    }
}
