/*
 * Shows the saved picture named by the SEND_IMAGE_URI extra, shares it through a chooser, and on
 * creation adds one to a save counter in the default preferences. When the caller passes
 * SEND_AKE_RATING true, it also asks for a rating; answering yes stores a flag and opens the store
 * page for this package.
 */
package jp.dp.image.blur.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;

/**
 * Save screen: shows and shares the saved JPEG. The top button returns RESULT_OK, the back key
 * the default RESULT_CANCELED (back to editing).
 */
public class ASave extends Activity implements View.OnClickListener {

    /**
     * Read once in onCreate and used both for the image view and the shared stream.
     */
    private Uri imageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.blurry.image.background.R.layout.activity_asave);
        // The extra must be present; the parsed URI is shown as-is.
        imageUri = Uri.parse(getIntent().getStringExtra("SEND_IMAGE_URI"));
        ((ImageView) findViewById(com.blurry.image.background.R.id.save_image)).setImageURI(imageUri);
        findViewById(com.blurry.image.background.R.id.save_share).setOnClickListener(this);
        findViewById(com.blurry.image.background.R.id.save_top).setOnClickListener(this);
        // 保存回数を加算（AEdit が戻りで読み直す）
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String countKey = getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_SearchResult_Subtitle);
        // The key is the string under that resource id; with no count yet it starts from 0, so the
        // first save stores 1.
        prefs.edit().putInt(countKey, prefs.getInt(countKey, 0) + 1).apply();
        if (getIntent().getBooleanExtra("SEND_AKE_RATING", false)) showRatingDialog();
    }

    @Override
    public void onClick(View v) {
        // Only the share and top buttons are registered, so anything other than share is the top
        // button.
        if (v.getId() == com.blurry.image.background.R.id.save_share) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpeg");
            intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            // Lets the receiving app read the content URI it is handed.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, getString(com.blurry.image.background.R.string.save_share)));
        } else {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    // showRatingDialog
    private void showRatingDialog() {
        new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog))
                .setMessage(getString(com.blurry.image.background.R.string.rate_ask))
                .setPositiveButton(getString(com.blurry.image.background.R.string.rate_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Answered once, so AEdit stops asking.
                        PreferenceManager.getDefaultSharedPreferences(ASave.this).edit().putBoolean(getString(com.aiming.mdt.R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Text), false).apply();
                        try {
                            // Any failure to open the store page, such as no app for the scheme,
                            // is ignored.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                        } catch (Exception ignore) { }
                    }
                })
                .setNegativeButton(getString(com.blurry.image.background.R.string.rate_no), null)
                .show();
    }
}
