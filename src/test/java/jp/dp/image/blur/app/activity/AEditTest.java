/*
 * Robolectric tests of AEdit: saving writes a JPEG and opens the save screen, a failed write shows
 * an error, a moved picture asks for the save type, back closes one layer per press, the blur size
 * is kept in preferences, clear all resets history and adjustments, and the effect menu, offset,
 * straight-line mode and a missing picture behave as expected. Every test saves under one external
 * folder, emptied at the start of open().
 */
package jp.dp.image.blur.app.activity;

import static jp.dp.image.blur.app.activity.EditorTestSupport.H;
import static jp.dp.image.blur.app.activity.EditorTestSupport.MARK;
import static jp.dp.image.blur.app.activity.EditorTestSupport.W;
import static jp.dp.image.blur.app.activity.EditorTestSupport.changed;
import static jp.dp.image.blur.app.activity.EditorTestSupport.picture;
import static jp.dp.image.blur.app.activity.EditorTestSupport.stroke;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;

import jp.co.pointblur.android.app.quick.GraffitiView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AEditTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // FileProvider keeps the first root it finds for the whole run, so every test saves under one folder.
    private static final File EXTERNAL = new File(System.getProperty("java.io.tmpdir"), "aedit-test-external");

    private AEdit edit;
    private GraffitiView gv;

    /**
     * Points external storage at the shared folder and removes the save folder left by earlier
     * tests, so file counts start at zero.
     */
    private ActivityController<AEdit> open() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(EXTERNAL.toPath());
        File dir = saveDir();
        if (dir.isDirectory()) for (File f : dir.listFiles()) f.delete();
        dir.delete();
        EXTERNAL.mkdirs();
        ActivityController<AEdit> controller = EditorTestSupport.openEditor(tmp.newFile(), picture());
        edit = controller.get();
        gv = EditorTestSupport.view(edit);
        return controller;
    }

    private void click(int id) {
        EditorTestSupport.click(edit, id);
    }

    private int visibility(int id) {
        return edit.findViewById(id).getVisibility();
    }

    private String text(int id) {
        return edit.getString(id);
    }

    private void back() {
        // Sends the back key straight to onKeyDown, without dispatching through the window.
        edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private void confirm(int messageId) {
        // Checks the latest dialog's message, then presses its positive button.
        assertEquals(edit.getString(messageId), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        positive();
    }

    private void positive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs pending work so whatever the button starts has finished before the next assert.
        EditorTestSupport.idle();
    }

    private String nextStarted() {
        return shadowOf(edit).getNextStartedActivity().getComponent().getClassName();
    }

    private File saveDir() {
        // Saves go into a folder named after the app under external storage.
        return new File(EXTERNAL, RuntimeEnvironment.getApplication().getString(com.blurry.image.background.R.string.app_name));
    }

    @Test
    public void saveWritesJpegAndOpensSaveScreen() throws Exception {
        open();
        stroke(gv, 8, 24, 56, 24);
        click(com.blurry.image.background.R.id.img_save);

        File[] saved = saveDir().listFiles();
        assertEquals(1, saved.length);
        Bitmap jpeg = BitmapFactory.decodeStream(new FileInputStream(saved[0]));
        // An unmoved picture saves at its full W by H.
        assertEquals(W, jpeg.getWidth());
        assertEquals(H, jpeg.getHeight());
        assertEquals(text(com.aiming.mdt.R.style.RtlOverlay_Widget_AppCompat_PopupMenuItem), ShadowToast.getTextOfLatestToast());
        Intent save = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(ASave.class.getName(), save.getComponent().getClassName());
        // The save screen gets a content URI under the provider's saved path, not a file path.
        assertEquals("content://com.blurry.image.background.provider/saved/" + saveDir().getName() + "/" + saved[0].getName(), save.getStringExtra("SEND_IMAGE_URI"));
        ASave screen = Robolectric.buildActivity(ASave.class, save).setup().get();
        Drawable shown = ((ImageView) screen.findViewById(com.blurry.image.background.R.id.save_image)).getDrawable();
        assertEquals(W, shown.getIntrinsicWidth());
        assertEquals(H, shown.getIntrinsicHeight());

        // Back from the save screen: editing goes on. Its top button: the top screen.
        shadowOf(edit).receiveResult(save, Activity.RESULT_CANCELED, null);
        click(com.blurry.image.background.R.id.img_save); // again, within the same second
        saved = saveDir().listFiles();
        assertEquals(2, saved.length);
        for (File f : saved) assertEquals(W, BitmapFactory.decodeFile(f.getPath()).getWidth());
        shadowOf(edit).receiveResult(save, Activity.RESULT_CANCELED, null);
        // The adjust menu still opens after returning, so editing carries on.
        click(com.aiming.mdt.R.id.expand_activities_button);
        assertEquals(View.VISIBLE, visibility(com.blurry.image.background.R.id.sub_menu_adjust));
        // RESULT_OK from the save screen goes to the top screen.
        shadowOf(edit).receiveResult(save, Activity.RESULT_OK, null);
        assertEquals(ATop.class.getName(), nextStarted());
    }

    @Test
    public void unwritableFileShowsErrorAndEditingGoesOn() throws Exception {
        open();
        // A file in place of the folder makes the save fail.
        assertTrue(saveDir().createNewFile()); // a file where the folder should be
        click(com.blurry.image.background.R.id.img_save);
        // The error toast is shown and no save screen is started.
        assertEquals(text(com.aiming.mdt.R.style.Platform_V21_AppCompat_Light), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(edit).getNextStartedActivity());
        click(com.aiming.mdt.R.id.expand_activities_button);
        assertEquals(View.VISIBLE, visibility(com.blurry.image.background.R.id.sub_menu_adjust));
    }

    @Test
    public void movedPictureAsksForSaveType() throws Exception {
        open();
        click(com.blurry.image.background.R.id.edit_move);
        assertEquals(View.VISIBLE, visibility(com.aiming.mdt.R.id.chronometer));
        click(com.aiming.mdt.R.id.scrollIndicatorUp);
        click(com.aiming.mdt.R.id.scrollIndicatorUp);
        click(com.aiming.mdt.R.id.scrollView);
        stroke(gv, 20, 20, 30, 30, 40, 40); // pans
        click(com.aiming.mdt.R.id.scrollIndicatorDown);
        assertEquals(View.VISIBLE, visibility(com.blurry.image.background.R.id.edit_bottom_main_edit));
        // Panning adds no history step.
        assertEquals(0, gv.getListSize());

        click(com.blurry.image.background.R.id.img_save);
        // The save asks for a type because the picture was moved; the default type saves the moved
        // frame, whose first pixel is not the mark.
        assertEquals(View.VISIBLE, visibility(com.blurry.image.background.R.id.edit_select_save));
        assertNotEquals(MARK, gv.getSaveImg().getPixel(0, 0)); // the moved frame
        // The second type saves the whole picture and closes the prompt.
        click(com.blurry.image.background.R.id.t_save_type02);
        assertEquals(MARK, gv.getSaveImg().getPixel(0, 0)); // the whole picture
        assertEquals(View.GONE, visibility(com.blurry.image.background.R.id.edit_select_save));
        assertEquals(ASave.class.getName(), nextStarted());
    }

    @Test
    public void backClosesOneLayerPerPressThenAsks() throws Exception {
        open();
        click(com.aiming.mdt.R.id.message);
        assertEquals(View.VISIBLE, visibility(com.aiming.mdt.R.id.checkbox));
        // Each back press closes only the topmost open layer; with nothing open, it asks before
        // leaving.
        back();
        assertEquals(View.GONE, visibility(com.aiming.mdt.R.id.checkbox));
        click(com.aiming.mdt.R.id.expand_activities_button);
        back();
        assertEquals(View.GONE, visibility(com.blurry.image.background.R.id.sub_menu_adjust));
        assertNull(shadowOf(edit).getNextStartedActivity());
        back();
        confirm(com.blurry.image.background.R.string.really_tfinish);
        assertEquals(ATop.class.getName(), nextStarted());
        assertTrue(edit.isFinishing());
    }

    @Test
    public void blurSizeKeptAndCycledBothWays() throws Exception {
        ActivityController<AEdit> controller = open();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(edit);
        String sizeKey = text(com.aiming.mdt.R.style.RtlUnderlay_Widget_AppCompat_ActionButton);
        // From the default, one click stores size 4 when the editor is destroyed.
        click(com.blurry.image.background.R.id.img_blursize);
        controller.destroy();
        assertEquals(4, prefs.getInt(sizeKey, 0));

        // Starting at 1 with the flag set, a click wraps round to 5.
        prefs.edit().putInt(sizeKey, 1).putBoolean(text(com.aiming.mdt.R.style.RtlOverlay_Widget_AppCompat_SearchView_MagIcon), true).commit();
        controller = open();
        click(com.blurry.image.background.R.id.img_blursize);
        controller.destroy();
        assertEquals(5, prefs.getInt(sizeKey, 0));
    }

    @Test
    public void clearAllAfterConfirm() throws Exception {
        open();
        Bitmap before = gv.getSaveImg();
        stroke(gv, 8, 24, 56, 24);
        ((SeekBar) edit.findViewById(com.blurry.image.background.R.id.seekbar_bright)).setProgress(80);
        click(com.aiming.mdt.R.id.icon);
        confirm(com.blurry.image.background.R.string.really_clearall);
        // No steps, the bright bar back at 50 and the saved picture equal to the start.
        assertEquals(0, gv.getListSize());
        assertEquals(50, ((SeekBar) edit.findViewById(com.blurry.image.background.R.id.seekbar_bright)).getProgress());
        assertTrue(gv.getSaveImg().sameAs(before));
    }

    @Test
    public void effectMenuPicksPointTypeAndHeader() throws Exception {
        open();
        click(com.aiming.mdt.R.id.message);
        // Choosing from the effect menu closes it, shows the main edit bar and sets the header
        // text.
        click(com.aiming.mdt.R.id.italic);
        assertEquals(View.GONE, visibility(com.aiming.mdt.R.id.checkbox));
        assertEquals(View.VISIBLE, visibility(com.blurry.image.background.R.id.edit_bottom_main_edit));
        assertEquals(text(com.aiming.mdt.R.style.Base_Widget_AppCompat_ActionBar_Solid),
                ((TextView) edit.findViewById(com.blurry.image.background.R.id.e_txt_blursize)).getText().toString());
    }

    @Test
    public void offsetMovesStrokeAwayFromFinger() throws Exception {
        open();
        Bitmap before = gv.getSaveImg();
        click(com.blurry.image.background.R.id.img_offset);
        assertEquals(View.VISIBLE, visibility(com.blurry.image.background.R.id.edit_top_offset));
        click(com.blurry.image.background.R.id.offset_img_00); // bar to its midpoint: 100 px, 20 picture pixels up
        stroke(gv, 32, 24); // the first touch closes the panel
        assertEquals(View.GONE, visibility(com.blurry.image.background.R.id.edit_top_offset));
        stroke(gv, 8, 40, 56, 40);
        Bitmap after = gv.getSaveImg();
        // The stroke at row 40 lands on rows 19 to 22, and nothing from row 34 down changes.
        assertTrue(changed(before, after, 16, 19, 48, 22) > 0);
        assertEquals(0, changed(before, after, 0, 34, W, H));
    }

    @Test
    public void longPressPicksStraightLine() throws Exception {
        open();
        edit.findViewById(com.blurry.image.background.R.id.edit_type).performLongClick();
        // Item 1 of the long-press dialog turns on straight-line mode.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        positive();
        assertEquals(text(com.aiming.mdt.R.style.Base_Widget_AppCompat_RatingBar),
                ((TextView) edit.findViewById(com.blurry.image.background.R.id.e_txt_edittype)).getText().toString());
        Bitmap before = gv.getSaveImg();
        stroke(gv, 8, 8, 32, 40, 56, 8); // a straight line from down to up, away from the bend
        Bitmap after = gv.getSaveImg();
        // Only the line from start to end is painted; the bend point's area stays unchanged.
        assertTrue(changed(before, after, 16, 7, 48, 10) > 0);
        assertEquals(0, changed(before, after, 24, 30, 40, H));
    }

    @Test
    public void pickWithoutPictureShowsErrorOrGoesToTop() throws Exception {
        // Cleared preferences leave no picture URI, so the editor shows an error and opens the
        // picker.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        edit = Robolectric.buildActivity(AEdit.class).setup().get();
        assertEquals(text(com.aiming.mdt.R.style.Base_Widget_AppCompat_Button_Borderless), ShadowToast.getTextOfLatestToast());
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A result with no data shows the same message in a dialog; a cancelled pick goes to the
        // top screen.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent()); // no picture in the result
        assertEquals(text(com.aiming.mdt.R.style.Base_Widget_AppCompat_Button_Borderless),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        shadowOf(edit).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(ATop.class.getName(), nextStarted());
    }
}
