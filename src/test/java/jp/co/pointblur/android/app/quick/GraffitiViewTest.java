/*
 * Robolectric tests that drive GraffitiView through AEdit's controls, using EditorTestSupport to
 * open the editor on a temporary picture file, click views and send strokes. Results are compared
 * through getSaveImg, which holds the stored pixels with the filter, and through shot, which holds
 * what the view draws, previews included. They cover stroke and eraser areas, full-edit preview,
 * cancel and apply, undo and redo icon states, neutral adjustment midpoints, turned save shape and
 * an unreadable input.
 */
package jp.co.pointblur.android.app.quick;

import static jp.dp.image.blur.app.activity.EditorTestSupport.H;
import static jp.dp.image.blur.app.activity.EditorTestSupport.MARK;
import static jp.dp.image.blur.app.activity.EditorTestSupport.W;
import static jp.dp.image.blur.app.activity.EditorTestSupport.changed;
import static jp.dp.image.blur.app.activity.EditorTestSupport.picture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.ImageView;
import android.widget.SeekBar;

import jp.dp.image.blur.app.activity.AEdit;
import jp.dp.image.blur.app.activity.EditorTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GraffitiViewTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AEdit act;
    private GraffitiView gv;

    /**
     * Writes the bytes to a temporary file and opens the editor on it; gv is null when the picture
     * could not be loaded.
     */
    private void open(byte[] data) throws Exception {
        act = EditorTestSupport.openEditor(tmp.newFile("p.png"), data).get();
        gv = EditorTestSupport.view(act);
    }

    private void click(int id) {
        EditorTestSupport.click(act, id);
    }

    private Bitmap save() {
        return gv.getSaveImg();
    }

    private Bitmap shot() {
        // Draws the view as shown, so a full-edit preview appears here but not in save().
        Bitmap b = Bitmap.createBitmap(gv.getWidth(), gv.getHeight(), Bitmap.Config.ARGB_8888);
        gv.draw(new Canvas(b));
        return b;
    }

    private void stroke(float x0, float y0, float x1, float y1) {
        // A three-point stroke through the midpoint, so MOVE and UP both run.
        EditorTestSupport.stroke(gv, x0, y0, (x0 + x1) / 2, (y0 + y1) / 2, x1, y1);
    }

    @Test
    public void strokeChangesOnlyPixelsUnderIt() throws Exception {
        open(picture());
        // Path size 20 view pixels: 4 picture pixels on a view five times the picture.
        ((SeekBar) act.findViewById(com.blurry.image.background.R.id.amain_seekbar)).setProgress(10);
        click(com.blurry.image.background.R.id.img_effect_p_mosa_hon);
        Bitmap before = save();
        // A horizontal stroke across the middle with the point effect chosen above.
        stroke(8, 24, 56, 24);
        Bitmap hex = save();
        // More than 48 pixels change in the band along the stroke, while the rows above and below
        // it stay as they were.
        assertTrue(changed(before, hex, 16, 23, 48, 26) > 48);
        assertEquals(0, changed(before, hex, 0, 0, W, 16) + changed(before, hex, 0, 33, W, H));
        // One stroke adds exactly one step.
        assertEquals(1, gv.getListSize());

        click(com.blurry.image.background.R.id.edit_type); // eraser
        // A vertical eraser stroke across the first one.
        stroke(32, 4, 32, 44);
        Bitmap erased = save();
        // Under the eraser the original pixels come back exactly, while left of it the effected
        // stroke is kept.
        assertEquals(0, changed(before, erased, 31, 20, 34, 28));
        assertEquals(0, changed(hex, erased, 0, 0, 24, H));
        assertTrue(changed(before, erased, 16, 23, 24, 26) > 0);
    }

    @Test
    public void fullEditPreviewCancelApply() throws Exception {
        open(picture());
        Bitmap before = save(), view = shot();
        // The preview shows on screen but leaves the saved pixels unchanged.
        click(com.aiming.mdt.R.id.media_actions);
        assertFalse(shot().sameAs(view));
        assertTrue(save().sameAs(before));
        // Each further full-edit control keeps a preview that differs from the starting view.
        for (int id : new int[]{com.aiming.mdt.R.id.icon_only, com.aiming.mdt.R.id.info, com.blurry.image.background.R.id.img_effect_f_mosa2, com.aiming.mdt.R.id.image, com.aiming.mdt.R.id.icon_group}) {
            click(id);
            assertFalse(shot().sameAs(view));
        }
        click(com.aiming.mdt.R.id.line1); // cancel
        // Cancel restores the view and adds no step.
        assertTrue(shot().sameAs(view));
        assertTrue(save().sameAs(before));
        assertEquals(0, gv.getListSize());

        click(com.aiming.mdt.R.id.media_actions);
        // Apply stores the effect as one step, visible both on screen and in the save.
        click(com.aiming.mdt.R.id.line3); // apply
        assertFalse(save().sameAs(before));
        assertFalse(shot().sameAs(view));
        assertEquals(1, gv.getListSize());
    }

    // Through AEdit's undo and redo icons: StepTask reads the step codes into the icons' states.
    @Test
    public void undoRedoThroughIcons() throws Exception {
        open(picture());
        ImageView undo = act.findViewById(com.aiming.mdt.R.id.expanded_menu), redo = act.findViewById(com.aiming.mdt.R.id.light);
        Bitmap before = save();
        stroke(8, 12, 56, 12);
        Bitmap a = save();
        stroke(8, 36, 56, 36);
        Bitmap b = save();
        // After two strokes undo is enabled (no colour filter) and redo greyed out (a filter set).
        assertNull(undo.getColorFilter());
        assertNotNull(redo.getColorFilter());
        click(com.aiming.mdt.R.id.expanded_menu); // 10
        assertTrue(save().sameAs(a));
        assertNull(redo.getColorFilter());
        click(com.aiming.mdt.R.id.expanded_menu); // 21
        assertTrue(save().sameAs(before));
        assertNotNull(undo.getColorFilter());
        click(com.aiming.mdt.R.id.light); // 30
        assertTrue(save().sameAs(a));
        assertNull(undo.getColorFilter());
        click(com.aiming.mdt.R.id.light); // 40
        assertTrue(save().sameAs(b));
        assertNotNull(redo.getColorFilter());

        // Undo then a new stroke drops the undone step: still two steps, none undone, redo greyed
        // out again.
        click(com.aiming.mdt.R.id.expanded_menu);
        stroke(8, 24, 56, 24);
        assertEquals(2, gv.getListSize());
        assertEquals(0, gv.getbackSize());
        assertNotNull(redo.getColorFilter());
    }

    @Test
    public void adjustBarsChangeOffMidpointOnly() throws Exception {
        open(picture());
        Bitmap before = save();
        for (int id : new int[]{com.blurry.image.background.R.id.seekbar_bright, com.aiming.mdt.R.id.wrap_content, com.blurry.image.background.R.id.seekbar_saturation,
                com.blurry.image.background.R.id.seekbar_warmth, com.blurry.image.background.R.id.seekbar_hue}) {
            SeekBar bar = act.findViewById(id);
            // Moving a bar to 70% of its range changes the saved colours, and moving it back to
            // the midpoint brings the save back to the original exactly, so each midpoint is
            // neutral.
            bar.setProgress(bar.getMax() / 2 + bar.getMax() / 5);
            assertFalse(save().sameAs(before));
            bar.setProgress(bar.getMax() / 2);
            assertTrue(save().sameAs(before));
        }
    }

    @Test
    public void turnSwapsSavedShape() throws Exception {
        open(picture());
        click(com.aiming.mdt.R.id.right_side); // left
        Bitmap left = save();
        // A left turn saves a picture H wide and W tall, with the marked pixel at the matching
        // corner.
        assertEquals(H, left.getWidth());
        assertEquals(W, left.getHeight());
        assertEquals(MARK, left.getPixel(0, W - 1));
        click(com.aiming.mdt.R.id.screen); // right
        // Two right turns after one left leave one right turn.
        click(com.aiming.mdt.R.id.screen);
        assertEquals(MARK, save().getPixel(H - 1, 0));
    }

    @Test
    public void unreadablePictureGoesBackToPicker() throws Exception {
        // Bytes that are not an image make the load fail, so no view is kept and the picker is
        // opened again.
        open("not a picture".getBytes());
        assertNull(gv);
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(act).getNextStartedActivity().getAction());
    }
}
