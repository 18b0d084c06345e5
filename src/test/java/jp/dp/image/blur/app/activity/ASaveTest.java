/*
 * Checks how ASave ends or reacts when it is opened with an image URI and a rating flag. The top
 * button finishes it with RESULT_OK. Back finishes it with RESULT_CANCELED and raises a stored
 * counter to 1. The rating dialog appears only when the flag is true. Each test builds a fresh
 * activity through open and reads results from Robolectric's shadow of the activity and from the
 * default shared preferences.
 */
package jp.dp.image.blur.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ASaveTest {

    /**
     * Runs ASave through its full create, start and resume lifecycle with the two extras it reads;
     * rating decides whether the rating prompt is requested.
     */
    private ASave open(boolean rating) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ASave.class)
                .putExtra("SEND_IMAGE_URI", "file:///none.jpg").putExtra("SEND_AKE_RATING", rating);
        return Robolectric.buildActivity(ASave.class, intent).setup().get();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void topButtonReturnsOk() {
        ASave save = open(false);
        save.findViewById(com.blurry.image.background.R.id.save_top).performClick();
        assertTrue(save.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(save).getResultCode());
    }

    @Test
    public void backReturnsToEditingWithCounterRaised() {
        ASave save = open(false);
        save.onBackPressed();
        assertTrue(save.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(save).getResultCode());
        // The counter is absent at first, so the default of 0 plus one back press gives the
        // expected 1.
        assertEquals(1, prefs().getInt(save.getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_SearchResult_Subtitle), 0));
    }

    @Test
    public void ratingAskedOnlyWhenSentAndStoresAnswer() {
        // The first launch, with the flag false, must leave no dialog, so any dialog found later
        // comes only from the launch with the flag true.
        open(false);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ASave save = open(true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted to the main looper, so the preference write and the store
        // launch have happened before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        // The default here is true, so reading false proves that the answer was stored.
        assertFalse(prefs().getBoolean(save.getString(com.aiming.mdt.R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Text), true));
        Intent store = shadowOf(save).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link is built from the app's own package name with the market scheme.
        assertEquals("market://details?id=" + save.getPackageName(), store.getDataString());
    }
}
