/*
 * Launch screen: records the screen width in the default preferences, asks for write access on API
 * 23 to 28, and opens a picture picker. A picked URI is stored in the default preferences and
 * AEdit is started with no extras, leaving AEdit to read the URI from there.
 */
package jp.dp.image.blur.app.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

/**
 * Top screen and launcher: picks a picture and opens it in AEdit.
 */
public class ATop extends Activity implements View.OnClickListener {

    /**
     * Matches the picker's result in onActivityResult.
     */
    private final int requestGetContent = 112;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.blurry.image.background.R.layout.activity_atop);
        findViewById(com.blurry.image.background.R.id.top_pick).setOnClickListener(this);
        // 画面幅を保存（AEdit.applyViewSizes が読む）
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Display2), getResources().getDisplayMetrics().widthPixels).apply();
        // Saving writes to shared storage, which needs a run-time grant on API 23..28.
        if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT <= 28 && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    @Override
    public void onClick(View v) {
        // Opens any image provider through ACTION_GET_CONTENT.
        Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getIntent.setType("image/*");
        startActivityForResult(getIntent, requestGetContent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The URI goes under the key AEdit.onCreate reads; AEdit then loads it.
        if (requestCode == requestGetContent && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            // apply updates the in-memory preferences at once, so AEdit reads the new URI even
            // before it reaches disk; a cancelled pick or one with no data starts nothing.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString(getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Inverse), data.getData().toString()).apply();
            startActivity(new Intent(ATop.this, AEdit.class));
        }
    }
}
