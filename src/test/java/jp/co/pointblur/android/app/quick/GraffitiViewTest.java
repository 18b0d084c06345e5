package jp.co.pointblur.android.app.quick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import jp.dp.image.blur.app.activity.AEdit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GraffitiViewTest {

    private static final int W = 64, H = 48, MARK = 0xFF40C040;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AEdit act;
    private GraffitiView gv;

    // A 1px checkerboard of two mid-tones with a marked top-left pixel, as PNG bytes.
    private static byte[] picture() {
        Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) b.setPixel(x, y, (x + y) % 2 == 0 ? 0xFFC04040 : 0xFF4040C0);
        b.setPixel(0, 0, MARK);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    // Stores the picture under AEdit's picture key, opens AEdit and lets LoadImageTask finish.
    private void open(byte[] data) throws Exception {
        File f = tmp.newFile("p.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        Context c = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putString(c.getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Inverse), Uri.fromFile(f).toString()).commit();
        act = Robolectric.buildActivity(AEdit.class).setup().get();
        ViewGroup edit = act.findViewById(com.blurry.image.background.R.id.layout_edit);
        for (int i = 0; i < 500 && edit.getChildCount() == 0 && shadowOf(act).peekNextStartedActivity() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        gv = edit.getChildCount() > 0 ? (GraffitiView) edit.getChildAt(0) : null;
    }

    private void click(int id) {
        act.findViewById(id).performClick();
    }

    private Bitmap save() {
        return gv.getSaveImg();
    }

    private Bitmap shot() {
        Bitmap b = Bitmap.createBitmap(gv.getWidth(), gv.getHeight(), Bitmap.Config.ARGB_8888);
        gv.draw(new Canvas(b));
        return b;
    }

    // A finger stroke between two picture points, given in picture pixels of the unmoved view.
    private void stroke(float x0, float y0, float x1, float y1) {
        float s = Math.min(gv.getWidth() / (float) W, gv.getHeight() / (float) H);
        float tx = (gv.getWidth() - W * s) / 2, ty = (gv.getHeight() - H * s) / 2;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            float x = x0 + (x1 - x0) * i / 2, y = y0 + (y1 - y0) * i / 2;
            gv.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], tx + x * s, ty + y * s, 0));
        }
    }

    private static int changed(Bitmap a, Bitmap b, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) if (a.getPixel(x, y) != b.getPixel(x, y)) n++;
        return n;
    }

    @Test
    public void strokeChangesOnlyPixelsUnderIt() throws Exception {
        open(picture());
        // Path size 20 view pixels: 4 picture pixels on a view five times the picture.
        ((SeekBar) act.findViewById(com.blurry.image.background.R.id.amain_seekbar)).setProgress(10);
        click(com.blurry.image.background.R.id.img_effect_p_mosa_hon);
        Bitmap before = save();
        stroke(8, 24, 56, 24);
        Bitmap hex = save();
        assertTrue(changed(before, hex, 16, 23, 48, 26) > 48);
        assertEquals(0, changed(before, hex, 0, 0, W, 16) + changed(before, hex, 0, 33, W, H));
        assertEquals(1, gv.getListSize());

        click(com.blurry.image.background.R.id.edit_type); // eraser
        stroke(32, 4, 32, 44);
        Bitmap erased = save();
        assertEquals(0, changed(before, erased, 31, 20, 34, 28));
        assertEquals(0, changed(hex, erased, 0, 0, 24, H));
        assertTrue(changed(before, erased, 16, 23, 24, 26) > 0);
    }

    @Test
    public void fullEditPreviewCancelApply() throws Exception {
        open(picture());
        Bitmap before = save(), view = shot();
        click(com.aiming.mdt.R.id.media_actions);
        assertFalse(shot().sameAs(view));
        assertTrue(save().sameAs(before));
        for (int id : new int[]{com.aiming.mdt.R.id.icon_only, com.aiming.mdt.R.id.info, com.blurry.image.background.R.id.img_effect_f_mosa2, com.aiming.mdt.R.id.image, com.aiming.mdt.R.id.icon_group}) {
            click(id);
            assertFalse(shot().sameAs(view));
        }
        click(com.aiming.mdt.R.id.line1); // cancel
        assertTrue(shot().sameAs(view));
        assertTrue(save().sameAs(before));
        assertEquals(0, gv.getListSize());

        click(com.aiming.mdt.R.id.media_actions);
        click(com.aiming.mdt.R.id.line3); // apply
        assertFalse(save().sameAs(before));
        assertFalse(shot().sameAs(view));
        assertEquals(1, gv.getListSize());
    }

    @Test
    public void undoRedoCodes() throws Exception {
        open(picture());
        Bitmap before = save();
        stroke(8, 12, 56, 12);
        Bitmap a = save();
        stroke(8, 36, 56, 36);
        Bitmap b = save();
        assertEquals(10, gv.stepBackward());
        assertTrue(save().sameAs(a));
        assertEquals(21, gv.stepBackward());
        assertTrue(save().sameAs(before));
        assertEquals(30, gv.stepForward());
        assertTrue(save().sameAs(a));
        assertEquals(40, gv.stepForward());
        assertTrue(save().sameAs(b));

        gv.stepBackward();
        stroke(8, 24, 56, 24);
        assertEquals(2, gv.getListSize());
        assertEquals(0, gv.getbackSize());
        assertEquals(40, gv.stepForward());
    }

    @Test
    public void adjustBarsChangeOffMidpointOnly() throws Exception {
        open(picture());
        Bitmap before = save();
        for (int id : new int[]{com.blurry.image.background.R.id.seekbar_bright, com.aiming.mdt.R.id.wrap_content, com.blurry.image.background.R.id.seekbar_saturation,
                com.blurry.image.background.R.id.seekbar_warmth, com.blurry.image.background.R.id.seekbar_hue}) {
            SeekBar bar = act.findViewById(id);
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
        assertEquals(H, left.getWidth());
        assertEquals(W, left.getHeight());
        assertEquals(MARK, left.getPixel(0, W - 1));
        click(com.aiming.mdt.R.id.screen); // right
        click(com.aiming.mdt.R.id.screen);
        assertEquals(MARK, save().getPixel(H - 1, 0));
    }

    @Test
    public void unreadablePictureGoesBackToPicker() throws Exception {
        open("not a picture".getBytes());
        assertNull(gv);
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(act).getNextStartedActivity().getAction());
    }
}
