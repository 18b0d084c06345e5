package jp.dp.image.blur.app.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ATopTest {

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

        File png = tmp.newFile("p.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = Uri.fromFile(png);
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

        assertEquals(AEdit.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertEquals(uri.toString(), PreferenceManager.getDefaultSharedPreferences(top)
                .getString(top.getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Inverse), null));
    }
}
