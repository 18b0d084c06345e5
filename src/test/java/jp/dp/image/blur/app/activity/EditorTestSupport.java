package jp.dp.image.blur.app.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import jp.co.pointblur.android.app.quick.GraffitiView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Opens AEdit on a picture the way ATop hands it on, with AsyncTasks run in line so that each
 * step has finished when the main looper is idle.
 */
public final class EditorTestSupport {

    public static final int W = 64, H = 48, MARK = 0xFF40C040;

    // A 1px checkerboard of two mid-tones with a marked top-left pixel, as PNG bytes.
    public static byte[] picture() {
        Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) b.setPixel(x, y, (x + y) % 2 == 0 ? 0xFFC04040 : 0xFF4040C0);
        b.setPixel(0, 0, MARK);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    // Stores the file under the picture key that AEdit.onCreate reads, then opens AEdit.
    public static ActivityController<AEdit> openEditor(File file, byte[] data) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        Context c = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putString(c.getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Inverse), Uri.fromFile(file).toString()).commit();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<AEdit> edit = Robolectric.buildActivity(AEdit.class).setup();
        idle();
        return edit;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static GraffitiView view(AEdit edit) {
        ViewGroup layout = edit.findViewById(com.blurry.image.background.R.id.layout_edit);
        return layout.getChildCount() > 0 ? (GraffitiView) layout.getChildAt(0) : null;
    }

    public static void click(AEdit edit, int id) {
        edit.findViewById(id).performClick();
        idle();
    }

    // A finger stroke through the given picture points of the unmoved view: down, moves, up.
    public static void stroke(View gv, float... xy) {
        float s = Math.min(gv.getWidth() / (float) W, gv.getHeight() / (float) H);
        float tx = (gv.getWidth() - W * s) / 2, ty = (gv.getHeight() - H * s) / 2;
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            gv.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, tx + xy[i] * s, ty + xy[i + 1] * s, 0));
        }
    }

    public static int changed(Bitmap a, Bitmap b, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) if (a.getPixel(x, y) != b.getPixel(x, y)) n++;
        return n;
    }
}
