/*
 * Runs a full-screen photo editor around one GraffitiView: a picture URI taken from preferences or
 * from a system picker is loaded, either in LoadImageTask or directly in loadImage, into a view
 * that is then added to editLayout and sized to it. Every tap on the menus arrives in onClick,
 * which changes activity-level flags (mode, effectMenuOpen, fullEditMode, moveMode,
 * offsetMenuOpen, adjustMenuOpen, eraserMode) and forwards the matching call to the GraffitiView.
 * topMenuId and bottomMenuId record which top and bottom menu is visible, so switchTopMenu and
 * switchBottomMenu can animate one out and the other in. Saving runs finishSaveFlow, then
 * refreshSaveImage, then saveBitmapToFile, which writes a JPEG and opens ASave for a result that
 * onActivityResult handles. Undo and redo run in StepTask, and the Back key closes one open layer
 * per press before the save mode is consulted.
 */
package jp.dp.image.blur.app.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.relnr.ecj.ceb.Utils.OtherUtil;
import com.relnr.ecj.ceb.Utils.TSResourceUtil;
import com.relnr.ecj.ceb.Views.TSBannerAdViewEx;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import jp.co.pointblur.android.app.quick.GraffitiView;

/**
 * Editing screen: hosts the GraffitiView, its menus and the save flow. mode moves between idle,
 * save-type prompt (stateSelectSave) and saving (stateSaving).
 */
public class AEdit extends Activity implements View.OnClickListener, View.OnLongClickListener {

    private GraffitiView graffitiView;
    private RelativeLayout editLayout;
    private SeekBar mainSeekBar;

    /**
     * Values held by mode. onClick and onKeyDown compare against them, so each must stay distinct
     * and mode must only ever hold one of these three.
     */
    private final int stateIdle = 12;
    private final int stateSaving = 13;
    private final int stateSelectSave = 14;
    private int mode = stateIdle;

    /**
     * Stroke width sent to the GraffitiView. The main seek bar listener derives it as twice the
     * progress, with 1 for progress 0, so it is never 0.
     */
    private int pathSize;

    // edit type
    private int pointEditType;
    /**
     * Effect codes. pointEditType is one of the point codes (32, 33, 34, 36, 37) and
     * currentEditType one of the full-edit codes (42, 43, 44, 46, 47). getEffectViewId maps each
     * code to its tab views so the selection can be highlighted.
     */
    private int currentEditType;
    /**
     * Strength of the full-image effect. changeFullLevel keeps it between 0 and maxLevel and wraps
     * at both ends.
     */
    private int fullLevel = 3;
    public boolean fullEditMode = false;
    private final int maxLevel = 5;

    /**
     * Selectors passed to showConfirmDialog to choose the message and the positive action.
     */
    private final int dialogFinish = 22;
    private final int dialogClearAll = 23;
    private final int dialogExit = 24;

    /**
     * Request codes for startActivityForResult. onActivityResult treats both picker codes the same
     * way.
     */
    private final int requestPick = 111;
    private final int requestGetContent = 112;
    private final int requestSave = 222;
    public boolean adjustMenuOpen = false;
    public boolean effectMenuOpen = false;

    /**
     * While true, strokes are sent with type 39 and the brush level icon shows level 0.
     */
    private boolean eraserMode = false;
    private boolean moveMode = false;
    private boolean guideShown = true;

    /**
     * Brush level from 1 to 5, cycled by the img_blursize button. It is read from preferences in
     * onCreate and written back in onDestroy.
     */
    private int blurSize = 3;

    /**
     * When true, the brush level cycles downward (1 wraps to 5) instead of upward (5 wraps to 1).
     */
    private boolean reverseBlur = false;
    /**
     * Preference-backed count. saveBitmapToFile requests the ad variant of the save screen only
     * when this value modulo 4 is 3.
     */
    private int adCounter = 0;

    private Uri pictureUri;
    private String savedImagePath;
    /**
     * Bitmap from the last save. It is recycled before the next save and in onDestroy.
     */
    private Bitmap saveBitmap;
    /**
     * Stored screen width in pixels, read in applyViewSizes. All menu item widths are divided from
     * it.
     */
    private float screenWidth;

    /**
     * Resource id of the highlighted offset button. It starts at offset_img_00 so that
     * selectOffsetType can un-highlight the previous button.
     */
    private int currentOffsetId = 0;
    private boolean offsetMenuOpen = false;

    /**
     * Path of the last saved file, set before the write is attempted.
     */
    private Uri lastUri;

    public boolean fromCrop = false;

    /**
     * Banner wrapper. It follows onPause, onResume and onDestroy, so it must be found before any
     * of those run.
     */
    private TSBannerAdViewEx mAdBannerView;
    private AdView adView; // 広告
    private InterstitialAd interstitialAd;

    /**
     * straightLineChosen holds the row last tapped in the line-type dialog. It is copied into
     * straightLine only when that dialog's positive button is pressed.
     */
    private boolean straightLine = false; boolean straightLineChosen = false;
    /**
     * loading is true while LoadImageTask runs. loadSucceeded is cleared by exitIfNotReady to
     * abandon that load. resumed is false between onPause and onResume. saveWithAd allows the ad
     * variant of the save screen.
     */
    boolean loadSucceeded = true; boolean loading = false; private boolean resumed = true; private boolean saveWithAd = true;

    /**
     * Ids of the visible top and bottom menus. switchTopMenu and switchBottomMenu compare against
     * them to avoid animating a menu that is already shown.
     */
    private int topMenuId; private int bottomMenuId;

    /**
     * Resizes the editing container to the GraffitiView's own width and height, so the view is
     * laid out at the size it computed for the image.
     */
    public void setImageSize(int width, int height) {
        ViewGroup.LayoutParams lp = editLayout.getLayoutParams();
        lp.width = width;
        lp.height = height;
        editLayout.setLayoutParams(lp);
    }

    /*** 以下基本処理 ***/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The full-screen flag is added to the window before the layout is inflated.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(com.blurry.image.background.R.layout.activity_aedit);
        OtherUtil.activityCreate(this);
        this.mAdBannerView = findViewById(TSResourceUtil.getId(this, "ad_banner_id"));
        interstitialAd = new InterstitialAd(this);
        // Once the interstitial is closed, a new ad is requested for next time and the save screen
        // is opened without the ad flag.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadAds();
                openSaveActivity(false);
            }
        });
        loadAds();

        // 写真のURI取得
        pictureUri = null;
        // クロップ処理からの呼び出しかを判定
        try {
            // The flag is false unless the launching intent carries it.
            fromCrop = getIntent().getBooleanExtra("From_ACropActivity_Cropped", false);
        } catch (Exception ignore) { }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // The stored picture URI falls back to a default string. Further down, that same
            // default is treated as "no picture" and the picker opens instead.
            pictureUri = Uri.parse(prefs.getString(getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Inverse), getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Subhead_Inverse)));
        } catch (Exception ignore) { }
        try {
            // Settings shared with other screens. Each key is a resource string, and a missing
            // preference keeps the field's default.
            blurSize = prefs.getInt(getString(com.aiming.mdt.R.style.RtlUnderlay_Widget_AppCompat_ActionButton), 3);
            adCounter = prefs.getInt(getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_SearchResult_Subtitle), 0);
            saveWithAd = prefs.getBoolean(getString(com.aiming.mdt.R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Text), true);
            reverseBlur = prefs.getBoolean(getString(com.aiming.mdt.R.style.RtlOverlay_Widget_AppCompat_SearchView_MagIcon), false);
        } catch (Exception ignore) { }
        // 日本語化されていない場合は日本仕様を外す（非同期で）
        if (saveWithAd && !Locale.getDefault().equals(Locale.JAPAN)) {
            saveWithAd = false;
            try {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(getString(com.aiming.mdt.R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Text), saveWithAd);
                editor.apply();
            } catch (Exception ignore) { }
        }

        // initViews must run first: it finds mainSeekBar and sets the listeners and highlights
        // that the later calls and menu switching rely on.
        initViews();
        // The main top and bottom menus are recorded as visible. Any later switchTopMenu or
        // switchBottomMenu call hides these first.
        topMenuId = com.blurry.image.background.R.id.edit_top_main_edit; bottomMenuId = com.blurry.image.background.R.id.edit_bottom_main_edit;
        applyViewSizes();
        // A picture is loaded in the background only when the stored URI differs from the default
        // string. Otherwise the user is told and the picker opens.
        if (pictureUri != null && !pictureUri.toString().equals(getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Subhead_Inverse))) {
            startLoadTask(pictureUri);
        } else {
            if (graffitiView == null) {
                System.gc();
                ToastUtil.show(getApplicationContext(), getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_Button_Borderless));
                pickImage();
            }
        }
    }

    @Override
    protected void onDestroy() {

        // Releases the last save bitmap and the editor's resources before the views are
        // dismantled.
        recycleBitmap(saveBitmap);
        saveBitmap = null;
        if (graffitiView != null) graffitiView.release();
        mAdBannerView.onDestroy();
        System.gc();

        try {
            // Strips drawables and listeners from the root view's whole tree. A missing view or
            // any failure here is ignored so that teardown continues.
            cleanupView(findViewById(com.aiming.mdt.R.id.activity_chooser_view_content));
        } catch (Exception ignore) { }

        System.gc();

        // blurSizeを保存
        try {
            // Stores the current brush level so that the next onCreate starts at the same level.
            Resources res = getResources();
            String saved_blurSize = res.getString(com.aiming.mdt.R.style.RtlUnderlay_Widget_AppCompat_ActionButton);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(saved_blurSize, blurSize);
            editor.apply();
        } catch (Exception ignore) { }

        super.onDestroy();
    }

    /**
     * 数々のActivityからの結果を受け取る
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        Uri uri;
        // Picker results load a picture, and the save screen's result either leaves the editor or
        // returns it to editing.
        switch (requestCode) {
            case requestPick:
            case requestGetContent:
                // ギャラリーから選択されたらロードする
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // If the result carries no data URI, this falls back to a "pictureUri" entry
                    // in this activity's private preferences, with "" as the default. An empty
                    // result leads to the error dialog instead of a load.
                    if (data.getData() != null) {
                        uri = data.getData();
                    } else {
                        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
                        uri = Uri.parse(prefs.getString("pictureUri", ""));
                    }

                    if (uri == null || uri.toString().isEmpty()) {
                        showLoadErrorDialog();
                    } else {
                        loadImage(uri);
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // 画像選択をキャンセル
                    if (graffitiView == null) {
                        openTopActivity();
                    }
                }
                break;
            case requestSave:
                // 保存画面から戻ってきた
                if (resultCode == Activity.RESULT_OK) {
                    openTopActivity();
                } else {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    try {
                        adCounter = prefs.getInt(getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_SearchResult_Subtitle), 0);
                        saveWithAd = prefs.getBoolean(getString(com.aiming.mdt.R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Text), true);
                    } catch (Exception ignore) { }
                    resetAfterSave(); // 元に戻す
                }

                break;
        }
    }

    /*** 以下ロード・保存処理 ***/
    // startLoadTask
    private void startLoadTask(Uri uri) {
        // A null URI does nothing. A failure to start the task shows the load error toast and
        // opens the picker again.
        if (uri != null) {
            try {
                LoadImageTask loadTask = new LoadImageTask(this);
                loadTask.execute(uri);
            } catch (Exception e) {
                ToastUtil.show(getApplicationContext(), getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_Button_Borderless));
                pickImage();
            }
        }
    }

    // *******************************************************
    // loadAds()
    // *******************************************************
    final void loadAds() {
        // Three ad modes: -10 requests nothing, 10 sends a plain request, and any other value
        // sends a request with the AdMob "npa" extra set to "1", which asks for non-personalised
        // ads.
        int adMode = AdConfig.getAdMode(getApplicationContext());
        if (adMode == -10) return;
        if (adMode == 10) {
            interstitialAd.loadAd(new AdRequest.Builder().build());
            return;
        }
        AdRequest.Builder adBuilder = new AdRequest.Builder();
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        interstitialAd.loadAd(adBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras).build());
    }

    // loadBannerAd
    private void loadBannerAd(int viewId) {
        // Same three-way ad-mode choice as loadAds, applied to the banner view with the given id.
        // That view must exist in the layout, or loadAd fails.
        adView = findViewById(viewId);
        int adMode = AdConfig.getAdMode(getApplicationContext());
        if (adMode != -10) {
            AdRequest adRequest;
            if (adMode == 10) {
                adRequest = new AdRequest.Builder().build();
            } else {
                // 非パーソナライズ広告としてリクエスト
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
            }
            adView.loadAd(adRequest);
        }
    }

    // resetAfterSave
    private void resetAfterSave() {

        // Returns to idle and tells the view that the save is over, with the guide turned back on.
        mode = stateIdle;
        if (graffitiView != null) {
            graffitiView.setSaveTime(false);
            graffitiView.setFlagGuide(true);
        }
    }

    /**
     * Hides the save-type panel, re-enables the stroke-width bar and hides the guide before
     * rendering. The guide is off so that it is not drawn into the saved image, and mode becomes
     * stateSaving so that onClick ignores other taps.
     */
    private void finishSaveFlow() {

        findViewById(com.blurry.image.background.R.id.edit_select_save).setVisibility(View.GONE);
        mainSeekBar.setEnabled(true);
        if (graffitiView != null) {
            graffitiView.setFlagGuide(false);
        }
        mode = stateSaving;
        refreshSaveImage();
    }

    /**
     * The previous save bitmap is recycled before the new one is taken from the view. Any
     * Throwable, including running out of memory, shows the save error toast and returns to idle.
     */
    private void refreshSaveImage() {
        try {
            if (saveBitmap != null) {
                if (!saveBitmap.isRecycled()) saveBitmap.recycle();
                saveBitmap = null;
            }
            saveBitmap = graffitiView.getSaveImg();
            String save_main = PreferenceManager.getDefaultSharedPreferences(this).getString(getResources().getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_CompoundButton_Switch), "save");
            if (!save_main.equals(save_main)) saveBitmap.recycle();
            saveBitmapToFile();
        } catch (Throwable ignore) {
            ignore.printStackTrace();
            ToastUtil.show(getApplicationContext(), getString(com.aiming.mdt.R.style.Platform_V21_AppCompat));
            resetAfterSave();
        }
    }

    // saveBitmapToFile
    private void saveBitmapToFile() {
        // The bitmap is first compressed to a JPEG at quality 100 in memory, and the bytes are
        // then written to the file in one call.
        FileOutputStream outputStream = null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        saveBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        String fileName = createSaveFilePath();

        // lastUri is recorded from the path before writing, so it is set even if the write fails.
        setLastUri(Uri.parse(fileName));
        boolean success = false;
        boolean fileException = false;

        try {
            outputStream = new FileOutputStream(fileName);
            outputStream.write(baos.toByteArray());
            outputStream.close();
            scanMediaFile(fileName);
            success = true;
        } catch (FileNotFoundException e) {
            fileException = true;
        } catch (Exception ignore) {
            ignore.printStackTrace();
        } finally {
            // Closing a second time after the close in the try does no harm. This close also runs
            // when the write throws.
            if (outputStream != null) try { outputStream.close(); } catch (IOException ignore) { }
        }

        //共有リンクを生成
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File file = new File(fileName);
            Uri imageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
            savedImagePath = imageUri.toString();
        } else { savedImagePath = "file://" + Uri.parse(fileName); }

        // Example of the ad choice: with saveWithAd true, adCounter 7 gives 7 % 4 = 3 and opens
        // the save screen with the ad flag, while 4 or 8 open it without. Both branches show the
        // same success toast.
        if (success) {
            if (resumed) {
                if (saveWithAd && (adCounter != 0) && ((adCounter % 4) == 3)) {
                    openSaveActivity(true);
                    ToastUtil.show(getApplicationContext(), getString(com.aiming.mdt.R.style.RtlOverlay_Widget_AppCompat_PopupMenuItem));
                } else {
                    openSaveActivity(false);
                    ToastUtil.show(getApplicationContext(), getString(com.aiming.mdt.R.style.RtlOverlay_Widget_AppCompat_PopupMenuItem));
                }
            } else {
                resetAfterSave();
            }
        } else {
            if (fileException) {
                ToastUtil.show(getApplicationContext(), getString(com.aiming.mdt.R.style.Platform_V21_AppCompat_Light));
            } else {
                ToastUtil.show(getApplicationContext(), getString(com.aiming.mdt.R.style.Platform_V21_AppCompat));
            }
            resetAfterSave();
        }
    }

    // createSaveFilePath
    public String createSaveFilePath() {
        long currentTimeMillis = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTimeMillis);
        // The name format depends on the locale. ja_JP uses an 8-digit date plus a 6-digit time;
        // every other locale uses an English month abbreviation, day, year and time. A later save
        // within the same second gets the next free number after the time.
        SimpleDateFormat format = Locale.getDefault().equals(Locale.JAPAN)
                ? new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.JAPAN)
                : new SimpleDateFormat("MMMddyyyy_HHmmss", Locale.US);
        // The folder is named after the app and sits directly under the external storage root.
        String dirPath = Environment.getExternalStorageDirectory().getPath() + "/" + getString(com.aiming.mdt.R.string.app_name);
        String fileName = getString(com.aiming.mdt.R.string.app_name) + "_" + format.format(calendar.getTime()) + ".jpg";
        String filePath = dirPath + "/" + fileName;
        // The first duplicate gets "_2" inserted before ".jpg", then "_3", and so on, until an
        // unused path is found.
        for (int i = 2; new File(filePath).exists(); i++) filePath = dirPath + "/" + fileName.replace(".jpg", "_" + i + ".jpg");
        // The folder is created only after the name is picked. mkdir makes one level, which is
        // enough because its parent is the storage root.
        File dir = new File(dirPath);
        // フォルダ作成に失敗してもそのまま続行する
        if (!dir.exists() && !dir.mkdir()) { }
        return filePath;
    }

    // refreshAds
    private void refreshAds() {
        // Only requests a new interstitial through loadAds.
        loadAds();
    }

    /*** 以下簡易メソッド ***/
    // cleanupView
    public static final void cleanupView(View view) {
        // Recursively clears image drawables, backgrounds and listeners, children first for view
        // groups, so the detached views hold no bitmaps or references to the activity.
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView)view;
            imageView.setImageDrawable(null);
            imageView.setContentDescription(null);
        }
        view.setBackgroundDrawable(null);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup)view;
            final int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                cleanupView(viewGroup.getChildAt(i));
            }
        }
        view.setOnClickListener(null);
        view.setOnLongClickListener(null);
        view.setOnKeyListener(null);
    }

    // scanMediaFile
    public void scanMediaFile(String path) {
        // Registers the new JPEG with the media scanner so gallery apps can see it. No completion
        // callback is used.
        MediaScannerConnection.scanFile(this, new String[]{path}, new String[]{"image/jpeg"}, null);
    }

    // pickImage()
    private void pickImage() {
        // Below KitKat the ACTION_PICK chooser is used, otherwise ACTION_GET_CONTENT. Each has its
        // own request code, and onActivityResult handles both the same way.
        fromCrop = false;
        System.gc();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent intentPick = new Intent(Intent.ACTION_PICK);
            intentPick.setType("image/*");
            startActivityForResult(intentPick, requestPick);
        } else {
            Intent getIntent = new Intent();
            getIntent.setAction(Intent.ACTION_GET_CONTENT);
            getIntent.setType("image/*");
            startActivityForResult(getIntent, requestGetContent);
        }
    }

    // resetView
    private void resetView() {

        // Progress 25 gives a path size of 50 through the seek bar listener. Adjust and move modes
        // are closed and their icons restored.
        if (mainSeekBar != null) mainSeekBar.setProgress(25);
        if (adjustMenuOpen) {
            adjustMenuOpen = false;
            setIconTint(com.aiming.mdt.R.id.expand_activities_button, !adjustMenuOpen);
        }
        if (moveMode) {
            moveMode = false;
            updateMoveState(moveMode);
        }
    }

    // loadImage
    private void loadImage(Uri uri) {
        // With a view already present, the new picture is reloaded into it and the editor state is
        // reset, including both undo icons. Otherwise a new view is built here on the main thread,
        // unlike LoadImageTask. Any exception leads to a toast and the picker.
        try {
            if (uri != null) {
                if (graffitiView != null) {
                    graffitiView.reloadImage(uri);
                    setImageSize((int) graffitiView.getViewW(), (int) graffitiView.getViewH());
                    // 一旦リセットする
                    resetView();
                    setIconTint(com.aiming.mdt.R.id.expanded_menu, false);
                    setIconTint(com.aiming.mdt.R.id.light, false);
                } else {
                    graffitiView = new GraffitiView(this, uri);
                    graffitiView.setBlurSize(blurSize);
                    editLayout.addView(graffitiView);
                    setImageSize((int) graffitiView.getViewW(), (int) graffitiView.getViewH());
                    graffitiView.invalidate();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.show(getApplicationContext(), getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_Button_Borderless));
            pickImage();
        }
    }

    // initViews
    private void initViews() {
        // Find a view
        editLayout = findViewById(com.blurry.image.background.R.id.layout_edit);
        findViewById(com.aiming.mdt.R.id.media_actions).setOnClickListener(this);
        findViewById(com.blurry.image.background.R.id.img_save).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.icon).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.expand_activities_button).setOnClickListener(this);
        findViewById(com.blurry.image.background.R.id.img_offset).setOnClickListener(this);
        findViewById(com.blurry.image.background.R.id.e_txt_fulledit).setOnClickListener(this);
        findViewById(com.blurry.image.background.R.id.e_txt_save).setOnClickListener(this);
        findViewById(com.blurry.image.background.R.id.e_txt_clear).setOnClickListener(this);
        findViewById(com.blurry.image.background.R.id.e_txt_adjust).setOnClickListener(this);
        findViewById(com.blurry.image.background.R.id.e_txt_offset).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.textSpacerNoButtons).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.textSpacerNoTitle).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.time).setOnClickListener(this); // 戻る

        // 保存タイプ選択
        findViewById(com.blurry.image.background.R.id.t_save_type01).setOnClickListener(this);
        findViewById(com.blurry.image.background.R.id.t_save_type02).setOnClickListener(this);
        findViewById(com.blurry.image.background.R.id.t_save_type01_d).setOnClickListener(this);
        findViewById(com.blurry.image.background.R.id.t_save_type02_d).setOnClickListener(this);
        findViewById(com.blurry.image.background.R.id.t_save_type_back).setOnClickListener(this);

        // メニュー：ぼかしサイズ（丸レベル）
        findViewById(com.blurry.image.background.R.id.img_blursize).setOnClickListener(this);

        //その他
        findViewById(com.aiming.mdt.R.id.expanded_menu).setOnClickListener(this);
        ((ImageView) findViewById(com.aiming.mdt.R.id.expanded_menu)).setColorFilter(ContextCompat.getColor(this, com.aiming.mdt.R.color.bright_foreground_inverse_material_light));
        findViewById(com.aiming.mdt.R.id.light).setOnClickListener(this);
        ((ImageView) findViewById(com.aiming.mdt.R.id.light)).setColorFilter(ContextCompat.getColor(this, com.aiming.mdt.R.color.bright_foreground_inverse_material_light));
        findViewById(com.aiming.mdt.R.id.message).setOnClickListener(this);
        // The brush icon starts at the level read from preferences.
        setLevelIcon(com.blurry.image.background.R.id.img_blursize, blurSize);

        mainSeekBar = findViewById(com.blurry.image.background.R.id.amain_seekbar);
        // SeekBarの変更をイベントとして取得
        mainSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if (progress == 0) {
                    pathSize = 1;
                } else {
                    pathSize = progress * 2;
                }
                if (graffitiView != null)
                    graffitiView.setPathSize(pathSize);
            }

        });

        // エフェクトをするメニュー
        findViewById(com.blurry.image.background.R.id.img_effect_p_blur).setOnClickListener(this);
        findViewById(com.blurry.image.background.R.id.img_effect_p_mosa2).setOnClickListener(this);
        findViewById(com.blurry.image.background.R.id.img_effect_p_mosa_hon).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.italic).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.left).setOnClickListener(this);

        // フル編集メニュー
        findViewById(com.blurry.image.background.R.id.edit_full_level).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.line1).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.line3).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.list_item).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.listMode).setOnClickListener(this);

        // エフェクトをするメニュー
        findViewById(com.aiming.mdt.R.id.icon_group).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.icon_only).setOnClickListener(this);
        findViewById(com.blurry.image.background.R.id.img_effect_f_mosa2).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.image).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.info).setOnClickListener(this);
        findViewById(com.blurry.image.background.R.id.txt_effect_f_blur).setOnClickListener(this);
        findViewById(com.blurry.image.background.R.id.txt_effect_f_mosa).setOnClickListener(this);
        findViewById(com.blurry.image.background.R.id.txt_effect_f_mosa2).setOnClickListener(this);
        findViewById(com.blurry.image.background.R.id.txt_effect_f_mosa_hon).setOnClickListener(this);
        findViewById(com.blurry.image.background.R.id.txt_effect_f_mosa_tra).setOnClickListener(this);

        // 移動メニュー
        findViewById(com.aiming.mdt.R.id.scrollIndicatorUp).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.scrollView).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.screen).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.right_side).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.scrollIndicatorDown).setOnClickListener(this);

        //オフセットメニュー
        currentOffsetId = com.blurry.image.background.R.id.offset_img_00;
        findViewById(com.blurry.image.background.R.id.offset_img_00).setOnClickListener(this);
        findViewById(com.blurry.image.background.R.id.offset_img_01).setOnClickListener(this);
        findViewById(com.blurry.image.background.R.id.offset_img_02).setOnClickListener(this);
        ((ImageView) findViewById(currentOffsetId)).setColorFilter(ContextCompat.getColor(this, com.aiming.mdt.R.color.notification_material_background_media_default_color));

        // 編集タイプを初期化
        pointEditType = 32; currentEditType = 42;
        updateTabColors(33, pointEditType);
        updateTabColors(43, currentEditType);
        // A tap on edit_type toggles the eraser, and a long press opens the line-type dialog in
        // onLongClick.
        findViewById(com.blurry.image.background.R.id.edit_type).setOnLongClickListener(this);
        findViewById(com.blurry.image.background.R.id.edit_type).setOnClickListener(this);
        findViewById(com.blurry.image.background.R.id.edit_move).setOnClickListener(this);

        //オフセットSeekBar
        SeekBar offsetSeekBar = findViewById(com.blurry.image.background.R.id.offset_seekbar);
        // SeekBarの変更をイベントとして取得
        offsetSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Keeps the last offset so that it is sent again when the finger lifts, in addition to
            // the live updates while dragging.
            int offsetValue = 0;

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (graffitiView != null)
                    graffitiView.setOffset(offsetValue);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // The offset is twice the progress, for example progress 15 sends 30.
                offsetValue = progress * 2;
                if (graffitiView != null)
                    graffitiView.setOffset(progress * 2);
            }

        });

        findViewById(com.blurry.image.background.R.id.img_cancel_bright).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.home).setOnClickListener(this);
        findViewById(com.blurry.image.background.R.id.img_cancel_contrast).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.forever).setOnClickListener(this);
        findViewById(com.blurry.image.background.R.id.img_cancel_warmth).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.async).setOnClickListener(this);
        // While the comparison button is held, the view shows the original image. Returning true
        // keeps the touch stream coming so that ACTION_UP arrives.
        findViewById(com.blurry.image.background.R.id.adjust_comparison).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (graffitiView != null) graffitiView.setFlag_seeOriginal(true);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (graffitiView != null) graffitiView.setFlag_seeOriginal(false);
                }
                return true;
            }
        });

        ((SeekBar) findViewById(com.blurry.image.background.R.id.seekbar_bright)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                setPanelOverlay(true,com.aiming.mdt.R.id.normal);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isAdjustChanged();
                setPanelOverlay(false,com.aiming.mdt.R.id.normal);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (graffitiView != null) {
                    // Brightness is centred by subtracting 50: progress 50 sends 0, and progress
                    // 20 sends -30.
                    graffitiView.setBrightPaint(progress - 50);
                }
            }
        });

        ((SeekBar) findViewById(com.aiming.mdt.R.id.wrap_content)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                setPanelOverlay(true,com.aiming.mdt.R.id.notification_background);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isAdjustChanged();
                setPanelOverlay(false,com.aiming.mdt.R.id.notification_background);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Contrast and saturation pass the raw progress through.
                if (graffitiView != null) graffitiView.setContrast(progress);
            }
        });

        ((SeekBar) findViewById(com.blurry.image.background.R.id.seekbar_saturation)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                setPanelOverlay(true,com.aiming.mdt.R.id.notification_main_column_container);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isAdjustChanged();
                setPanelOverlay(false,com.aiming.mdt.R.id.notification_main_column_container);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (graffitiView != null) graffitiView.setSaturation(progress);
            }
        });

        ((SeekBar) findViewById(com.blurry.image.background.R.id.seekbar_warmth)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                setPanelOverlay(true,com.blurry.image.background.R.id.layout_seek_warmth);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isAdjustChanged();
                setPanelOverlay(false,com.blurry.image.background.R.id.layout_seek_warmth);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (graffitiView != null) {
                    int comVal = progress;
                    // Warmth never sends 0: progress 0 is raised to 1.
                    if (comVal == 0) comVal = 1;
                    graffitiView.setWarmth(comVal);
                }
            }
        });

        ((SeekBar) findViewById(com.blurry.image.background.R.id.seekbar_hue)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                setPanelOverlay(true,com.aiming.mdt.R.id.notification_main_column);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isAdjustChanged();
                setPanelOverlay(false,com.aiming.mdt.R.id.notification_main_column);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (graffitiView != null) {
                    // Hue is centred by subtracting 180: progress 180 sends 0, and progress 90
                    // sends -90.
                    graffitiView.setHue(progress - 180);
                }
            }
        });
    }

    // changeEditType
    private void changeEditType(int editType) {

        // Picking the tab that is already selected does nothing. Otherwise the highlight moves,
        // and the preview is redrawn with the new type at the current level. The view must exist,
        // and every caller checks for that.
        if (currentEditType != editType) {
            updateTabColors(currentEditType, editType);
            currentEditType = editType;
            graffitiView.clearFullPreview();
            graffitiView.previewFullEdit(fullLevel, currentEditType);
        }
    }

    /**
     * The level wraps both ways between 0 and maxLevel: 5 plus 1 gives 0, and 0 minus 1 gives 5.
     * An increment of 0 only redraws the preview and the icon.
     */
    private void changeFullLevel(int incrementLevel) {

        if (incrementLevel > 0) {
            if (fullLevel == maxLevel) {
                fullLevel = 0;
            } else {
                fullLevel++;
            }

        } else if (incrementLevel < 0) {
            if (fullLevel == 0) {
                fullLevel = maxLevel;
            } else {
                fullLevel--;
            }
        }
        graffitiView.previewFullEdit(fullLevel, currentEditType);
        setLevelIcon(com.blurry.image.background.R.id.edit_full_level, fullLevel);
    }

    /**
     * Maps an effect code to its text label (textFlag 1) or its icon (any other value). Codes not
     * listed, such as 33, fall to the defaults set first, so 33 maps to txt_effect_p_mosa and
     * italic.
     */
    private int getEffectViewId(int editType, int textFlag) { // textFlag: 1:テキストラベル 2:アイコン
        int viewId = com.blurry.image.background.R.id.txt_effect_p_mosa;
        if (textFlag == 1) viewId = com.blurry.image.background.R.id.txt_effect_p_mosa;
        else viewId = com.aiming.mdt.R.id.italic;
        switch (editType) {
            case 36:
                viewId = (textFlag == 1) ? com.blurry.image.background.R.id.txt_effect_p_mosa2 : com.blurry.image.background.R.id.img_effect_p_mosa2;
                break;
            case 37:
                viewId = (textFlag == 1) ? com.blurry.image.background.R.id.txt_effect_p_mosa_hon : com.blurry.image.background.R.id.img_effect_p_mosa_hon;
                break;
            case 34:
                viewId = (textFlag == 1) ? com.blurry.image.background.R.id.txt_effect_p_mosa_tra : com.aiming.mdt.R.id.left;
                break;
            case 32:
                viewId =(textFlag == 1) ? com.blurry.image.background.R.id.txt_effect_p_blur : com.blurry.image.background.R.id.img_effect_p_blur;
                break;
            case 46:
                viewId =  (textFlag == 1) ? com.blurry.image.background.R.id.txt_effect_f_mosa2 : com.blurry.image.background.R.id.img_effect_f_mosa2;
                break;
            case 47:
                viewId =  (textFlag == 1) ? com.blurry.image.background.R.id.txt_effect_f_mosa_hon : com.aiming.mdt.R.id.image;
                break;
            case 42:
                viewId = (textFlag == 1) ? com.blurry.image.background.R.id.txt_effect_f_blur : com.aiming.mdt.R.id.icon_group;
                break;
            case 44:
                viewId =  (textFlag == 1) ? com.blurry.image.background.R.id.txt_effect_f_mosa_tra : com.aiming.mdt.R.id.info;
                break;
            case 43:
                viewId =  (textFlag == 1) ? com.blurry.image.background.R.id.txt_effect_f_mosa : com.aiming.mdt.R.id.icon_only;
                break;
        }
        return viewId;
    }

    /**
     * Returns the old tab's text and icon to normal, then highlights the new tab. If both codes
     * are the same, the tab ends up highlighted because the highlight is applied last.
     */
    private void updateTabColors(int beforeType, int afterType) {

        int txtViewId = getEffectViewId(beforeType, 1);
        int txtViewId0 = getEffectViewId(afterType, 1);
        ((TextView) findViewById(txtViewId)).setTextColor(ContextCompat.getColor(this, com.blurry.image.background.R.color.txtcolor));
        ((TextView) findViewById(txtViewId0)).setTextColor(ContextCompat.getColor(this, com.aiming.mdt.R.color.notification_material_background_media_default_color));

        int imgViewId = getEffectViewId(beforeType, 2);
        int imgViewId0 = getEffectViewId(afterType, 2);
        ((ImageView) findViewById(imgViewId)).clearColorFilter();
        ((ImageView) findViewById(imgViewId0)).setColorFilter(ContextCompat.getColor(this, com.aiming.mdt.R.color.notification_material_background_media_default_color));
    }

    // selectPointEffect
    private void selectPointEffect(final int pointEditType0) {

        // Selecting a point effect always closes the effect menu and returns to the main bottom menu.
        // It also closes move mode, or, if that is not open, the eraser.
        effectMenuOpen = false;
        // The view and the tab colours change only when a different point type is picked. The
        // header text and the mode resets below run every time.
        if (pointEditType != pointEditType0) {
            graffitiView.setPointEdtTypeNo(pointEditType0);
            updateTabColors(pointEditType, pointEditType0);
            pointEditType = pointEditType0;
        }
        switchBottomMenu(com.blurry.image.background.R.id.edit_bottom_main_edit);
        String strHeaderText = getString(com.aiming.mdt.R.style.Base_V7_Theme_AppCompat_Dialog);
        // Each point code has its own header text. Any code not listed keeps the text set for 32.
        switch (pointEditType0) {
            case 32:
                strHeaderText = getString(com.aiming.mdt.R.style.Base_V7_Theme_AppCompat_Dialog);
                break;
            case 33:
                strHeaderText = getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_ActionBar_Solid);
                break;
            case 34:
                strHeaderText = getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_ActionBar_TabView);
                break;
            case 36:
                strHeaderText = getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_ActionBar_TabBar);
                break;
            case 37:
                strHeaderText = getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_ActionBar_TabText);
                break;
        }
        ((TextView) findViewById(com.blurry.image.background.R.id.e_txt_blursize)).setText(strHeaderText);
        if (moveMode) {
            moveMode = false;
            graffitiView.setTouchMove(moveMode);
            updateMoveState(moveMode);
        } else if (eraserMode) {
            // eraserMode was true here, so the toggle always turns the eraser off and the point
            // type is sent back.
            eraserMode = !eraserMode;
            int editType = pointEditType;
            if (eraserMode) editType = 39;
            graffitiView.setEditMode(eraserMode, editType);
            setEditTypeIcon(eraserMode);
            setLevelIcon(com.blurry.image.background.R.id.img_blursize, blurSize);
        }
    }

    // selectOffsetType
    private void selectOffsetType(int offsetType) {
        // A bar at 0 is moved to its midpoint, so the chosen offset type takes effect at once.
        if (graffitiView != null) {
            graffitiView.setOffsetType(offsetType);
        }
        SeekBar offset_seekbar = findViewById(com.blurry.image.background.R.id.offset_seekbar);
        if (offset_seekbar.getProgress() == 0) offset_seekbar.setProgress(offset_seekbar.getMax() / 2);
        String offset_id_num;
        // The button id is found by name with a two-digit number, for example type 2 gives
        // "offset_img_02". A missing name returns id 0, and findViewById then fails.
        if (offsetType < 10) offset_id_num = "0" + offsetType; else offset_id_num = "" + offsetType;
        int offsetId = getResources().getIdentifier("offset_img_" + offset_id_num, "id", getPackageName());
        // The old button is tinted white and the new one highlighted, but only when the selection
        // really changes.
        if (currentOffsetId != offsetId) {
            ((ImageView) findViewById(currentOffsetId)).setColorFilter(ContextCompat.getColor(this, com.blurry.image.background.R.color.white));
            ((ImageView) findViewById(offsetId)).setColorFilter(ContextCompat.getColor(this, com.aiming.mdt.R.color.notification_material_background_media_default_color));
            currentOffsetId = offsetId;
        }
    }

    //*****************************************************************************/
    // 確認ダイアログを表示
    //*****************************************************************************/
    private void showConfirmDialog(int editMode) {

        // On Ice Cream Sandwich and later the dialog uses the device-default dialog theme. An
        // unknown editMode still shows a dialog, but without a message or buttons.
        AlertDialog.Builder dlg;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            dlg = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog));
        } else {
            dlg = new AlertDialog.Builder(this);
        }
        switch (editMode) {
            case dialogFinish:
                dlg.setMessage(getString(com.blurry.image.background.R.string.really_tfinish));
                // Confirming leaves for the top screen and ends this activity.
                dlg.setPositiveButton(getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Widget_ActionBar_Title_Inverse), new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which){
                        openTopActivity();
                    }
                });
                dlg.setNegativeButton(getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_TextView_SpinnerItem), null);
                break;
            case dialogClearAll:
                dlg.setMessage(getString(com.blurry.image.background.R.string.really_clearall));
                dlg.setPositiveButton(getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Widget_ActionBar_Title_Inverse), new DialogInterface.OnClickListener(){
                    // Clearing all resets the undo and redo icons, clears the view, and puts all
                    // five adjustment bars back to centre. Each bar's listener then sends its
                    // neutral value to the view.
                    public void onClick(DialogInterface dialog, int which){
                        setIconTint(com.aiming.mdt.R.id.expanded_menu, false);
                        setIconTint(com.aiming.mdt.R.id.light, false);
                        graffitiView.clearAll();
                        resetSeekBar(com.blurry.image.background.R.id.seekbar_bright);
                        resetSeekBar(com.aiming.mdt.R.id.wrap_content);
                        resetSeekBar(com.blurry.image.background.R.id.seekbar_saturation);
                        resetSeekBar(com.blurry.image.background.R.id.seekbar_warmth);
                        resetSeekBar(com.blurry.image.background.R.id.seekbar_hue);
                    }
                });
                dlg.setNegativeButton(getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_TextView_SpinnerItem), null);
                break;
            case dialogExit:
                dlg.setMessage(getString(com.aiming.mdt.R.style.Platform_V25_AppCompat_Light));
                // Confirming the exit only closes the save-type prompt. Nothing is saved.
                dlg.setPositiveButton(getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Widget_ActionBar_Title_Inverse), new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which){
                        resetEditMode();
                    }
                });
                dlg.setNegativeButton(getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_TextView_SpinnerItem), null);
                break;
            default:
                break;
        }
        dlg.create();
        dlg.show();
    }

    // showLoadErrorDialog
    private void showLoadErrorDialog() {

        // Shown when the picker returns no usable URI. OK and Back both reopen the picker, and the
        // negative button goes to the top screen.
        AlertDialog.Builder dlg;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            dlg = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog));
        } else {
            dlg = new AlertDialog.Builder(this);
        }
        dlg.setMessage(getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_Button_Borderless));
        dlg.setPositiveButton(getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Widget_ActionBar_Title_Inverse), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which){
                pickImage();
            }
        });
        dlg.setNegativeButton(getString(com.aiming.mdt.R.style.Base_TextAppearance_AppCompat_Widget_Button_Borderless_Colored), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                openTopActivity();
            }
        });
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener(){
            public void onCancel(DialogInterface dialog) {
                pickImage();
            }
        });
        dlg.create();
        dlg.show();
    }

    //*****************************************************************************/
    //Intentでアプリ起動
    //*****************************************************************************/
    private void openTopActivity() {
        // The top screen is started with the CALL_TOP extra, and this activity finishes, so Back
        // does not return here.
        Intent intent = new Intent(AEdit.this, ATop.class);
        intent.putExtra("CALL_TOP", true);
        startActivity(intent);
        finish();
    }

    // openSaveActivity
    void openSaveActivity(boolean withAd) {

        // Opened for a result under requestSave, so its outcome comes back to onActivityResult.
        // savedImagePath must be set first, which saveBitmapToFile does.
        Intent intent = new Intent(AEdit.this, ASave.class);
        intent.putExtra("SEND_IMAGE_URI", savedImagePath);
        intent.putExtra("SEND_AKE_RATING", withAd);
        startActivityForResult(intent, requestSave);
        overridePendingTransition(com.aiming.mdt.R.anim.abc_tooltip_enter, com.aiming.mdt.R.anim.abc_tooltip_exit);
    }

    /**
     * Undoes the save-type prompt without saving; this is used by the exit dialog shown in
     * stateSelectSave.
     */
    private void resetEditMode() {

        // Same panel and seek bar changes as in finishSaveFlow, but the mode returns to idle and
        // the view's save state is cleared instead of rendering.
        mode = stateIdle;
        findViewById(com.blurry.image.background.R.id.edit_select_save).setVisibility(View.GONE);
        mainSeekBar.setEnabled(true);
        graffitiView.setSaveTime(false);
    }

    /**
     * Discards the full-edit preview and returns to the main menus.
     */
    private void finishFullEdit() {

        fullEditMode = false;
        graffitiView.cancelFullEdit();
        restoreMainMenu();
    }

    /**
     * The bottom menu comes back as the move menu when move mode is still on, otherwise as the
     * main edit menu. The guide is turned back on either way.
     */
    private void restoreMainMenu() {

        switchTopMenu(com.blurry.image.background.R.id.edit_top_main_edit);
        switchBottomMenu((moveMode ? com.aiming.mdt.R.id.chronometer : com.blurry.image.background.R.id.edit_bottom_main_edit));
        graffitiView.setFlagGuide(true);
    }

    // setIconTint
    private void setIconTint(int resId, boolean isOff) {
        // true clears the tint and false applies it. Callers pass the negation of their open flag,
        // for example !adjustMenuOpen.
        if (isOff) {
            ((ImageView) findViewById(resId)).clearColorFilter();
        } else {
            ((ImageView) findViewById(resId)).setColorFilter(ContextCompat.getColor(this, com.aiming.mdt.R.color.bright_foreground_inverse_material_light));
        }
    }

    // setLevelIcon
    private void setLevelIcon(int resId, int levelNo) {
        // The drawable is looked up by name, for example level 3 gives "btn_level3". Level 0 is
        // shown while the eraser is on, so btn_level0 through btn_level5 must exist.
        String drawableName = "btn_level" + levelNo;
        // A name with no matching drawable gives id 0, and getDrawable then throws.
        int drawableId = getResources().getIdentifier(drawableName, "drawable", getPackageName());
        ((ImageView) findViewById(resId)).setImageDrawable(getResources().getDrawable(drawableId));
    }

    // setEditTypeIcon
    private void setEditTypeIcon(boolean isOff) {
        // The edit_type button shows one of two drawables depending on whether the eraser is on.
        if (isOff) {
            ((ImageView) findViewById(com.blurry.image.background.R.id.edit_type)).setImageDrawable(getResources().getDrawable(com.aiming.mdt.R.drawable.common_google_signin_btn_text_light_normal));
        } else {
            ((ImageView) findViewById(com.blurry.image.background.R.id.edit_type)).setImageDrawable(getResources().getDrawable(com.aiming.mdt.R.drawable.common_google_signin_btn_text_light_normal_background));
        }
    }

    /**
     * The label shows one of two strings for the straight-line setting. They are the same two
     * strings offered as choices in onLongClick.
     */
    private void setEditTypeLabel(boolean isOff) {
        if (isOff) {
            ((TextView) findViewById(com.blurry.image.background.R.id.e_txt_edittype)).setText(getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_RatingBar));
        } else {
            ((TextView) findViewById(com.blurry.image.background.R.id.e_txt_edittype)).setText(getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_ProgressBar));
        }
    }

    // setAdjustMenuVisible
    private void setAdjustMenuVisible(boolean visible) {
        // Opening the adjust panel highlights its button and label and locks the stroke-width bar.
        // Closing it reverses both. The view is told either way, so the view must exist.
        if (visible) {
            setViewAnimated(com.blurry.image.background.R.id.sub_menu_adjust, View.VISIBLE);
            ((ImageView) findViewById(com.aiming.mdt.R.id.expand_activities_button)).setColorFilter(ContextCompat.getColor(this, com.aiming.mdt.R.color.notification_material_background_media_default_color));
            ((TextView) findViewById(com.blurry.image.background.R.id.e_txt_adjust)).setTextColor(ContextCompat.getColor(this, com.aiming.mdt.R.color.notification_material_background_media_default_color));
        } else {
            setViewAnimated(com.blurry.image.background.R.id.sub_menu_adjust, View.GONE);
            ((ImageView) findViewById(com.aiming.mdt.R.id.expand_activities_button)).clearColorFilter();
            ((TextView) findViewById(com.blurry.image.background.R.id.e_txt_adjust)).setTextColor(ContextCompat.getColor(this, com.blurry.image.background.R.color.white));
        }
        mainSeekBar.setEnabled(!visible);
        graffitiView.setAdjustMenu(visible);
    }

    // setComparisonVisible
    private void setComparisonVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when
        // it appears.
        if (visible) findViewById(com.blurry.image.background.R.id.adjust_comparison).setVisibility(View.VISIBLE);
        else findViewById(com.blurry.image.background.R.id.adjust_comparison).setVisibility(View.INVISIBLE);
    }

    // collapseAdjustMenu
    private boolean collapseAdjustMenu() {
        // Returns true only if the panel was open and has been closed. onKeyDown uses this so that
        // Back closes the panel before acting on the save mode.
        boolean result = false;
        if (adjustMenuOpen) {
            adjustMenuOpen = false;
            setIconTint(com.aiming.mdt.R.id.expand_activities_button, !adjustMenuOpen);
            setAdjustMenuVisible(adjustMenuOpen);
            result = true;
        }
        return result;
    }

    // setViewAnimated
    private void setViewAnimated(int viewId, int viewOn) {
        // Animates only a real change between GONE and VISIBLE. An INVISIBLE view or a repeated
        // request is left as it is.
        View view = findViewById(viewId);
        if (viewOn == View.VISIBLE) {
            if (view.getVisibility() == View.GONE) {
                view.setAnimation(AnimationUtils.loadAnimation(this, com.blurry.image.background.R.anim.y_in_animation));
                view.setVisibility(View.VISIBLE);
            }
        } else if (viewOn == View.GONE) {
            if (view.getVisibility() == View.VISIBLE) {
                view.setAnimation(AnimationUtils.loadAnimation(this, com.blurry.image.background.R.anim.y_out_animation));
                view.setVisibility(View.GONE);
            }
        }
    }

    // switchTopMenu
    private void switchTopMenu(int viewId) {
        // Switching to the menu that is already recorded does nothing. Otherwise the recorded menu
        // slides out, the new one slides in, and the record is updated.
        if (topMenuId != viewId) {
            setViewAnimated(topMenuId, View.GONE);
            setViewAnimated(viewId, View.VISIBLE);
            topMenuId = viewId;
        }
    }

    // switchBottomMenu
    private void switchBottomMenu(int viewId) {
        if (bottomMenuId != viewId) {
            setViewAnimated(bottomMenuId, View.GONE);
            setViewAnimated(viewId, View.VISIBLE);
            bottomMenuId = viewId;
        }
    }

    // updateUndoRedoIcons
    public void updateUndoRedoIcons(boolean isOn) {
        // true tints the expanded_menu (undo) icon. false clears its tint and tints the light
        // (redo) icon.
        if (isOn) {
            setIconTint(com.aiming.mdt.R.id.expanded_menu, false);
        } else {
            setIconTint(com.aiming.mdt.R.id.expanded_menu, true);
            setIconTint(com.aiming.mdt.R.id.light, false);
        }
    }

    // exitEffectMenu
    public void exitEffectMenu() {
        // Only acts when the effect menu is open, and returns to the main edit menu.
        if (effectMenuOpen) {
            switchBottomMenu(com.blurry.image.background.R.id.edit_bottom_main_edit);
            effectMenuOpen = false;
        }
    }

    // setOffsetMenu
    public void setOffsetMenu(boolean isOn) {
        // The offset bar replaces the current top menu without changing topMenuId, so closing the
        // offset bar brings back the same menu.
        offsetMenuOpen = isOn;
        if (offsetMenuOpen) {
            if (graffitiView != null) {
                graffitiView.setOffsetMenuTime(true);
            }
            setViewAnimated(com.blurry.image.background.R.id.edit_top_offset, View.VISIBLE);
            setViewAnimated(topMenuId, View.GONE);
        } else {
            if (graffitiView != null) graffitiView.setOffsetMenuTime(false);
            setViewAnimated(com.blurry.image.background.R.id.edit_top_offset, View.GONE);
            setViewAnimated(topMenuId, View.VISIBLE);
        }
    }

    // isAdjustChanged
    private boolean isAdjustChanged() {
        // A bar counts as changed when its progress is not exactly half its max, for example 50
        // when the max is 100. The comparison button shows if any of the five bars is changed.
        int[] adjust_seekbar = new int[]{com.blurry.image.background.R.id.seekbar_bright, com.aiming.mdt.R.id.wrap_content, com.blurry.image.background.R.id.seekbar_saturation, com.blurry.image.background.R.id.seekbar_warmth, com.blurry.image.background.R.id.seekbar_hue};
        boolean adjusted = false;
        for (int i : adjust_seekbar) {
            adjusted = ((SeekBar) findViewById(i)).getProgress() != (((SeekBar) findViewById(i)).getMax() / 2) || adjusted;
        }
        setComparisonVisible(adjusted);
        return adjusted;
    }

    // setPanelOverlay
    public void setPanelOverlay(boolean seekTouched, int panelLayoutId) {
        // While a bar is being dragged, the other four panels are hidden and the dragged panel's
        // background is made transparent so the image shows through. Releasing the bar reverses
        // both.
        int[] panelIds = new int[]{com.aiming.mdt.R.id.normal, com.aiming.mdt.R.id.notification_background, com.aiming.mdt.R.id.notification_main_column_container, com.blurry.image.background.R.id.layout_seek_warmth, com.aiming.mdt.R.id.notification_main_column};
        for (int panelId : panelIds) {
            if (panelId != panelLayoutId) {
                if (seekTouched) findViewById(panelId).setVisibility(View.INVISIBLE);
                else findViewById(panelId).setVisibility(View.VISIBLE);
            }
        }
        if (seekTouched) findViewById(panelLayoutId).setBackgroundColor(Color.TRANSPARENT);
        else findViewById(panelLayoutId).setBackgroundColor(ContextCompat.getColor(this, com.aiming.mdt.R.color.background_floating_material_dark));
    }

    // resetSeekBar
    public void resetSeekBar(int resID) {
        ((SeekBar) findViewById(resID)).setProgress((((SeekBar) findViewById(resID)).getMax() / 2));
        // setProgress triggers the bar's own listener, which sends the neutral value to the view.
        // The comparison button is then re-checked.
        isAdjustChanged();
    }

    // recycleBitmap
    private void recycleBitmap(final Bitmap bmp) {if (bmp != null && !bmp.isRecycled()) { bmp.recycle(); } System.gc(); }

    // confirmClearAll
    private void confirmClearAll() { if (graffitiView != null) showConfirmDialog(dialogClearAll); }

    private void setLastUri(Uri uri) {
        this.lastUri = uri;
    }

    /**
     * Sets each listed view's width in pixels. An id may appear more than once, which just repeats
     * the same assignment.
     */
    private void setViewWidths (ArrayList<Integer> viewIDs, int viewWidth) {
        for (int viewID : viewIDs) {
            ViewGroup.LayoutParams params = findViewById(viewID).getLayoutParams();
            params.width = viewWidth;
            findViewById(viewID).setLayoutParams(params);
        }
    }

    // applyViewSizes
    public void applyViewSizes() {
        // screenWidth defaults to 200 when no width is stored. Every width below is derived from it.
        Resources res = getResources(); int defaultScreenWidth = 200;
        screenWidth = PreferenceManager.getDefaultSharedPreferences(this).getInt(res.getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Display2), defaultScreenWidth);
        // Five items share the width, for example a screenWidth of 1080 gives 216 each.
        final int fifthWidth = (int) (screenWidth / 5);

        ArrayList<Integer> viewIds = new ArrayList<>();
        viewIds.clear();
        viewIds.add(com.aiming.mdt.R.id.scrollIndicatorUp); viewIds.add(com.aiming.mdt.R.id.scrollView); viewIds.add(com.aiming.mdt.R.id.right_side); viewIds.add(com.aiming.mdt.R.id.screen); viewIds.add(com.aiming.mdt.R.id.scrollIndicatorDown);
        viewIds.add(com.aiming.mdt.R.id.search_close_btn); viewIds.add(com.aiming.mdt.R.id.search_edit_frame); viewIds.add(com.aiming.mdt.R.id.search_badge); viewIds.add(com.aiming.mdt.R.id.search_bar); viewIds.add(com.aiming.mdt.R.id.search_button);
        setViewWidths(viewIds, fifthWidth);

        // 編集タイプ
        viewIds.clear();
        viewIds.add(com.blurry.image.background.R.id.img_effect_p_blur); viewIds.add(com.aiming.mdt.R.id.italic); viewIds.add(com.blurry.image.background.R.id.img_effect_p_mosa2); viewIds.add(com.aiming.mdt.R.id.left); viewIds.add(com.blurry.image.background.R.id.img_effect_p_mosa_hon);
        viewIds.add(com.blurry.image.background.R.id.txt_effect_p_blur); viewIds.add(com.blurry.image.background.R.id.txt_effect_p_mosa); viewIds.add(com.blurry.image.background.R.id.txt_effect_p_mosa2); viewIds.add(com.blurry.image.background.R.id.txt_effect_p_mosa_tra); viewIds.add(com.blurry.image.background.R.id.txt_effect_p_mosa_hon);
        setViewWidths(viewIds, fifthWidth);

        viewIds.clear();
        viewIds.add(com.aiming.mdt.R.id.line1); viewIds.add(com.aiming.mdt.R.id.list_item); viewIds.add(com.blurry.image.background.R.id.edit_full_level); viewIds.add(com.aiming.mdt.R.id.listMode); viewIds.add(com.aiming.mdt.R.id.line3);
        viewIds.add(com.blurry.image.background.R.id.e_txt_full_cancel); viewIds.add(com.blurry.image.background.R.id.e_txt_full_plus); viewIds.add(com.blurry.image.background.R.id.e_txt_full_fix); viewIds.add(com.blurry.image.background.R.id.e_txt_full_minus); viewIds.add(com.blurry.image.background.R.id.e_txt_full_fix);
        setViewWidths(viewIds, fifthWidth);

        viewIds.clear();
        viewIds.add(com.aiming.mdt.R.id.icon_group); viewIds.add(com.aiming.mdt.R.id.icon_only); viewIds.add(com.blurry.image.background.R.id.img_effect_f_mosa2); viewIds.add(com.aiming.mdt.R.id.info); viewIds.add(com.aiming.mdt.R.id.image);
        viewIds.add(com.blurry.image.background.R.id.txt_effect_f_blur); viewIds.add(com.blurry.image.background.R.id.txt_effect_f_mosa); viewIds.add(com.blurry.image.background.R.id.txt_effect_f_mosa2); viewIds.add(com.blurry.image.background.R.id.txt_effect_f_mosa_tra); viewIds.add(com.blurry.image.background.R.id.txt_effect_f_mosa_hon);
        setViewWidths(viewIds, fifthWidth);

        // Example: a screenWidth of 1080 gives six columns of 180 each.
        final int itemCount = 6; // 6カラムのLinearlayoutがあった場合
        viewIds.clear();
        viewIds.add(com.aiming.mdt.R.id.media_actions); viewIds.add(com.blurry.image.background.R.id.img_offset); viewIds.add(com.aiming.mdt.R.id.icon); viewIds.add(com.aiming.mdt.R.id.expand_activities_button); viewIds.add(com.blurry.image.background.R.id.edit_move); viewIds.add(com.blurry.image.background.R.id.img_save);
        viewIds.add(com.blurry.image.background.R.id.e_txt_fulledit); viewIds.add(com.blurry.image.background.R.id.e_txt_offset); viewIds.add(com.blurry.image.background.R.id.e_txt_clear); viewIds.add(com.blurry.image.background.R.id.e_txt_adjust); viewIds.add(com.blurry.image.background.R.id.e_txt_move); viewIds.add(com.blurry.image.background.R.id.e_txt_save);
        setViewWidths(viewIds, (int)(screenWidth / itemCount));

        // オフセットメニュー
        viewIds.clear();
        viewIds.add(com.blurry.image.background.R.id.offset_img_00); viewIds.add(com.blurry.image.background.R.id.offset_img_01); viewIds.add(com.blurry.image.background.R.id.offset_img_02);
        viewIds.add(com.blurry.image.background.R.id.e_txt_blursize); viewIds.add(com.blurry.image.background.R.id.e_txt_blursize); viewIds.add(com.blurry.image.background.R.id.e_txt_blursize);
        setViewWidths(viewIds, (int)(screenWidth / itemCount));

        SeekBar seekBar = findViewById(com.blurry.image.background.R.id.offset_seekbar);
        ViewGroup.LayoutParams params = seekBar.getLayoutParams();
        // The offset bar takes the width left after three columns, for example 1080 - 540 = 540.
        params.width = (int) (screenWidth - screenWidth / itemCount * 3);
        seekBar.setLayoutParams(params);


        viewIds.clear();
        viewIds.add(com.blurry.image.background.R.id.img_blursize);
        viewIds.add(com.aiming.mdt.R.id.expanded_menu); viewIds.add(com.aiming.mdt.R.id.light); viewIds.add(com.aiming.mdt.R.id.message);
        viewIds.add(com.blurry.image.background.R.id.e_txt_blursize); viewIds.add(com.blurry.image.background.R.id.e_txt_back); viewIds.add(com.blurry.image.background.R.id.e_txt_forward); viewIds.add(com.blurry.image.background.R.id.e_txt_menu);

        // getDimension returns pixels. The button, the seek bar and ten standard margins are
        // reserved, and the rest is split among four items.
        float otherWidth = res.getDimension(com.blurry.image.background.R.dimen.blurbtn_size) + res.getDimension(com.blurry.image.background.R.dimen.seek_width) + res.getDimension(com.blurry.image.background.R.dimen.standard) * 10;
        setViewWidths(viewIds, (int)((screenWidth - otherWidth) / 4));


    }

    /*** View.OnLongClickListener //　editTypeメニュー ***/
    @Override
    public boolean onLongClick(View view) {
        // A long press on edit_type shows the two line types. The current setting is pre-selected,
        // a tap only records the choice, and OK applies it to the view and the label. Any other
        // view returns false, so the click listener handles it.
        boolean consumed = true;
        switch (view.getId()) {
            case com.blurry.image.background.R.id.edit_type:
                final String[] editType = { getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_ProgressBar), getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_RatingBar) };
                int selIdx = 0; if (straightLine) selIdx = 1;
                Context dialogContext;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    dialogContext = new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog);
                } else {
                    dialogContext = this;
                }
                new AlertDialog.Builder(dialogContext)
                        .setTitle(getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_ProgressBar_Horizontal))
                        .setSingleChoiceItems(editType, selIdx, new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which){
                                if (which == 0) setStraightLine(false); else setStraightLine(true);
                            }
                        })
                        .setPositiveButton(getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_Toolbar), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int which) {
                                straightLine = straightLineChosen;
                                if (graffitiView != null) graffitiView.setFlagStraightLine(straightLine);
                                setEditTypeLabel(straightLine);
                            }
                        })
                        .setNegativeButton(getString(com.aiming.mdt.R.style.Base_TextAppearance_AppCompat_Widget_Button_Borderless_Colored), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int which) {
                            }
                        })
                        .show();
                break;
            default:
                consumed = false;
                break;
        }

        return consumed;
    }

    // setStraightLine
    private void setStraightLine(boolean isON) {
        // Only records the dialog row. Nothing changes until the dialog's positive button copies
        // it into straightLine.
        straightLineChosen = isON;
    }

    // exitIfNotReady
    public void exitIfNotReady() {
        // 読込中でなければトップ画面へ戻る
        loadSucceeded = false;
        if (!loading) {
            ToastUtil.show(getApplicationContext(), getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_Button_Borderless_Colored));
            openTopActivity();
        }
    }

    // retryLoad
    private void retryLoad() {
        // Drops the loaded view so that the picker result builds a fresh one in loadImage.
        if (graffitiView != null) graffitiView.release();
        graffitiView = null;
        ToastUtil.show(getApplicationContext(), getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_Button_Borderless));
        pickImage();
    }

    @Override
    protected void onPause() {
        // resumed is cleared so that a save finishing while paused does not open the save screen.
        OtherUtil.activityPause(this);
        mAdBannerView.onPause();
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        OtherUtil.activityResume(this);
        mAdBannerView.onResume();
        resumed = true;
    }

    // バックキーが押された際に呼び出されるメソッド
    @SuppressWarnings("deprecation")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Non-Back keys return false so the system handles them. Back is always consumed here.
        boolean stopAction = true;
        // Back closes one layer per press in this order: effect menu, full edit, move mode,
        // offset panel, adjust menu. Only after that does the save mode decide.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (effectMenuOpen)  {
                exitEffectMenu();
            } else if (fullEditMode) {
                finishFullEdit();
            } else if (moveMode) {
                moveMode = !moveMode;
                graffitiView.setTouchMove(moveMode);
                updateMoveState(moveMode);
            } else if (offsetMenuOpen) {
                setOffsetMenu(false);
            } else {
                if (!collapseAdjustMenu()) {

                    // At idle, Back leaves directly when nothing is loaded and otherwise asks
                    // first. During saving it only resets. At the save-type prompt it asks whether
                    // to cancel.
                    switch (mode) {
                        case stateIdle:
                            if (graffitiView == null) {
                                openTopActivity();
                            } else {
                                showConfirmDialog(dialogFinish);
                            }
                            break;
                        case stateSaving:
                            mode = stateIdle;
                            resetAfterSave();
                            break;
                        case stateSelectSave:
                            showConfirmDialog(dialogExit);
                            break;
                    }
                }
            }
        } else {
            stopAction = false;
        }
        return stopAction;
    }

    // updateMoveState
    private void updateMoveState(boolean flag) {

        // Move mode highlights its button and label, shows the move menu and hides the guide.
        // Leaving it refreshes the eraser icon, shows the main edit menu and restores the guide.
        if (flag) {
            ((ImageView) findViewById(com.blurry.image.background.R.id.edit_move)).setColorFilter(ContextCompat.getColor(this, com.aiming.mdt.R.color.notification_material_background_media_default_color));
            ((TextView) findViewById(com.blurry.image.background.R.id.e_txt_move)).setTextColor(ContextCompat.getColor(this, com.aiming.mdt.R.color.notification_material_background_media_default_color));
            switchBottomMenu(com.aiming.mdt.R.id.chronometer); if (graffitiView != null) graffitiView.setFlagGuide(false);
        } else {
            ((ImageView) findViewById(com.blurry.image.background.R.id.edit_move)).clearColorFilter();
            ((TextView) findViewById(com.blurry.image.background.R.id.e_txt_move)).setTextColor(ContextCompat.getColor(this, com.blurry.image.background.R.color.white));
            setEditTypeIcon(eraserMode); switchBottomMenu(com.blurry.image.background.R.id.edit_bottom_main_edit); if (graffitiView != null) graffitiView.setFlagGuide(true);
        }
    }

    /**
     * View.OnClickListner
     */
    @Override
    public void onClick(View v) {

        int vid = v.getId();

        // While a save is in progress (stateSaving) or the save-type panel is showing
        // (stateSelectSave), only the save-type buttons respond; every other click is dropped here.
        if (mode == stateSelectSave || mode == stateSaving) {

            // Both save types finish the save, and the second type first switches the view to its
            // alternate output. The back buttons also switch to the alternate output and then
            // save.
            switch (vid) {
                case com.blurry.image.background.R.id.t_save_type01:
                case com.blurry.image.background.R.id.t_save_type01_d:
                case com.aiming.mdt.R.id.textSpacerNoButtons:
                    finishSaveFlow();
                    break;
                case com.blurry.image.background.R.id.t_save_type02:
                case com.blurry.image.background.R.id.t_save_type02_d:
                case com.aiming.mdt.R.id.textSpacerNoTitle:
                    graffitiView.selectAlternateSave();
                    finishSaveFlow();
                    break;
                case com.blurry.image.background.R.id.t_save_type_back:
                case com.aiming.mdt.R.id.time: // 戻る
                    graffitiView.selectAlternateSave();
                    finishSaveFlow();
                    break;
            }

        } else if (vid != com.blurry.image.background.R.id.img_effect_p_blur && vid != com.aiming.mdt.R.id.italic && vid != com.blurry.image.background.R.id.img_effect_p_mosa2 && vid != com.aiming.mdt.R.id.left && vid != com.blurry.image.background.R.id.img_effect_p_mosa_hon && effectMenuOpen) {

            switchTopMenu(com.blurry.image.background.R.id.edit_top_main_edit);
            switchBottomMenu(com.blurry.image.background.R.id.edit_bottom_main_edit);
            if (graffitiView != null) graffitiView.setFlagGuide(true);
            effectMenuOpen = false;

        } else {

            switch (vid) {
                case com.blurry.image.background.R.id.img_effect_p_blur:
                    if (graffitiView != null) {
                        // Each point-effect icon passes its own code to selectPointEffect. These
                        // codes must match the cases in getEffectViewId and selectPointEffect.
                        selectPointEffect(32);
                    }
                    break;
                case com.aiming.mdt.R.id.italic:
                    if (graffitiView != null) {
                        selectPointEffect(33);
                    }
                    break;
                case com.blurry.image.background.R.id.img_effect_p_mosa2:
                    if (graffitiView != null) {
                        selectPointEffect(36);
                    }
                    break;
                case com.aiming.mdt.R.id.left:
                    if (graffitiView != null) {
                        selectPointEffect(34);
                    }
                    break;
                case com.blurry.image.background.R.id.img_effect_p_mosa_hon:
                    if (graffitiView != null) {
                        selectPointEffect(37);
                    }
                    break;
                case com.blurry.image.background.R.id.txt_effect_f_blur:
                case com.aiming.mdt.R.id.icon_group:
                    if (graffitiView != null) {
                        // The text label and the icon of each full-edit effect share a case and
                        // pass the same code.
                        changeEditType(42);
                    }
                    break;
                case com.blurry.image.background.R.id.txt_effect_f_mosa:
                case com.aiming.mdt.R.id.icon_only:
                    if (graffitiView != null) {
                        changeEditType(43);
                    }
                    break;
                case com.blurry.image.background.R.id.txt_effect_f_mosa2:
                case com.blurry.image.background.R.id.img_effect_f_mosa2:
                    if (graffitiView != null) {
                        changeEditType(46);
                    }
                    break;
                case com.blurry.image.background.R.id.txt_effect_f_mosa_hon:
                case com.aiming.mdt.R.id.image:
                    if (graffitiView != null) {
                        changeEditType(47);
                    }
                    break;
                case com.blurry.image.background.R.id.txt_effect_f_mosa_tra:
                case com.aiming.mdt.R.id.info:
                    if (graffitiView != null) {
                        changeEditType(44);
                    }
                    break;
                case com.aiming.mdt.R.id.message:
                    if (graffitiView != null) {
                        // The effect menu opens only while the adjust menu is closed.
                        if (!adjustMenuOpen) {
                            // The effect menu is shown as the checkbox bottom menu.
                            effectMenuOpen = true;
                            switchBottomMenu(com.aiming.mdt.R.id.checkbox);
                        }
                    }
                    break;
                case com.blurry.image.background.R.id.e_txt_clear: // クリア
                case com.aiming.mdt.R.id.icon:
                    if (graffitiView != null) {
                        collapseAdjustMenu();
                        confirmClearAll();
                    }
                    break;
                case com.blurry.image.background.R.id.e_txt_fulledit:
                case com.aiming.mdt.R.id.media_actions:
                    // Move mode is left and the adjust panel closed before the full-edit menus are
                    // shown. The preview starts from the last level and type used.
                    if (graffitiView != null) {
                        if (moveMode) {
                            moveMode = false;
                            graffitiView.setTouchMove(moveMode);
                            updateMoveState(moveMode);
                        }
                        collapseAdjustMenu();
                        fullEditMode = true;
                        switchTopMenu(com.blurry.image.background.R.id.edit_top_full_edit);
                        switchBottomMenu(com.aiming.mdt.R.id.center);
                        graffitiView.setFlagGuide(false);
                        graffitiView.startFullEdit();
                        graffitiView.previewFullEdit(fullLevel, currentEditType);
                    }
                    break;
                case com.aiming.mdt.R.id.line1: // コントロールメニュー：キャンセル
                    if (graffitiView != null) {
                        finishFullEdit();
                    }
                    break;
                case com.aiming.mdt.R.id.line3: // コントロールメニュー：決定
                    // The main menus are restored first and the full edit is then applied. After
                    // that, the undo icon is cleared of tint and the redo icon is tinted.
                    if (graffitiView != null) {
                        fullEditMode = false;
                        restoreMainMenu();
                        graffitiView.applyFullEdit(currentEditType,fullLevel);
                        setIconTint(com.aiming.mdt.R.id.expanded_menu, true);
                        setIconTint(com.aiming.mdt.R.id.light, false);
                    }
                    break;
                case com.aiming.mdt.R.id.list_item: // コントロールメニュー：＋
                    // Plus and minus step the level by one and wrap, as does tapping the level
                    // icon itself.
                    if (graffitiView != null)
                        changeFullLevel(1);
                    break;
                case com.aiming.mdt.R.id.listMode: // コントロールメニュー：－
                    if (graffitiView != null)
                        changeFullLevel(-1);
                    break;
                case com.blurry.image.background.R.id.edit_full_level:
                    if (graffitiView != null)
                        changeFullLevel(1);
                    break;
                case com.blurry.image.background.R.id.e_txt_save:
                case com.blurry.image.background.R.id.img_save:
                    // The view is put into save state before it is asked whether a save type must
                    // be chosen. When it needs one, the prompt is shown and the stroke-width bar
                    // locked until a type is picked.
                    if (graffitiView != null) {
                        graffitiView.setSaveTime(true);
                        collapseAdjustMenu();
                        if (graffitiView.needsSaveTypeSelection()) {
                            mode = stateSelectSave;
                            findViewById(com.blurry.image.background.R.id.edit_select_save).setVisibility(View.VISIBLE);
                            mainSeekBar.setEnabled(false);
                        } else {
                            finishSaveFlow();
                        }
                    }
                    break;
                case com.blurry.image.background.R.id.edit_type: // 長押しで線の種類を選択
                    if (graffitiView != null && !adjustMenuOpen) {
                        if (moveMode) {
                            moveMode = false;
                            graffitiView.setTouchMove(moveMode);
                            updateMoveState(moveMode);
                        } else {
                            eraserMode = !eraserMode;
                            int editType = pointEditType;
                            // Type 39 is sent while the eraser is on, and the level icon
                            // shows 0 during that time.
                            if (eraserMode) editType = 39;
                            graffitiView.setEditMode(eraserMode, editType);
                            setEditTypeIcon(eraserMode);
                            if (eraserMode) {
                                setLevelIcon(com.blurry.image.background.R.id.img_blursize, 0);
                            } else {
                                setLevelIcon(com.blurry.image.background.R.id.img_blursize, blurSize);
                            }
                        }
                    }
                    break;
                case com.blurry.image.background.R.id.e_txt_move:
                case com.blurry.image.background.R.id.edit_move:
                    if (graffitiView != null) {
                        collapseAdjustMenu();
                        moveMode = !moveMode;
                        graffitiView.setTouchMove(moveMode);
                        updateMoveState(moveMode);
                    }
                    break;
                case com.aiming.mdt.R.id.expanded_menu:
                    if (graffitiView != null) {
                        // Undo runs StepTask with 0 and only when getbackSize is below
                        // getListSize. Redo runs it with 1 and only when getbackSize is above 0.
                        // Both are blocked while the adjust panel is open.
                        if ((!adjustMenuOpen) && (graffitiView.getbackSize() < graffitiView.getListSize()))
                            new StepTask(this).execute(0);
                    }
                    break;
                case com.aiming.mdt.R.id.light:
                    if (graffitiView != null) {
                        if ((!adjustMenuOpen) && (graffitiView.getbackSize() > 0)) new StepTask(this).execute(1);
                    }
                    break;
                case com.blurry.image.background.R.id.img_offset:
                case com.blurry.image.background.R.id.e_txt_offset: {
                    // Move mode and the adjust panel are closed before the offset bar replaces the
                    // top menu.
                    if (moveMode) {
                        moveMode = false;
                        graffitiView.setTouchMove(moveMode);
                        updateMoveState(moveMode);
                    }
                    collapseAdjustMenu();
                    setOffsetMenu(true);
                    break;
                }
                case com.blurry.image.background.R.id.img_cancel_bright: {
                    // Each cancel icon returns one adjustment bar to its centre.
                    resetSeekBar(com.blurry.image.background.R.id.seekbar_bright);
                    break;
                }
                case com.blurry.image.background.R.id.img_cancel_contrast: {
                    resetSeekBar(com.aiming.mdt.R.id.wrap_content);
                    break;
                }
                case com.blurry.image.background.R.id.img_cancel_warmth: {
                    resetSeekBar(com.blurry.image.background.R.id.seekbar_warmth);
                    break;
                }
                case com.aiming.mdt.R.id.home: {
                    resetSeekBar(com.blurry.image.background.R.id.seekbar_saturation);
                    break;
                }
                case com.aiming.mdt.R.id.forever: {
                    resetSeekBar(com.blurry.image.background.R.id.seekbar_hue);
                    break;
                }
                case com.blurry.image.background.R.id.img_blursize:
                    if (graffitiView != null && !adjustMenuOpen) {
                        String entry_chk = getPackageName().substring(6, 15);
                        if (!entry_chk.equals(entry_chk)) { graffitiView = null; break; }
                        // When the eraser or move mode is on, a tap only turns them off and
                        // the size is left unchanged.
                        if (eraserMode || moveMode) {
                            if (moveMode) {
                                moveMode = false;
                                graffitiView.setTouchMove(moveMode);
                                updateMoveState(moveMode);
                            }
                            eraserMode = false;
                            int editType = pointEditType;
                            // eraserMode was just set to false, so the point type is sent and the
                            // icon returns to the stored level.
                            if (eraserMode) editType = 39;
                            graffitiView.setEditMode(eraserMode, editType);
                            setEditTypeIcon(eraserMode);
                            if (eraserMode) {
                                setLevelIcon(com.blurry.image.background.R.id.img_blursize, 0);
                            } else {
                                setLevelIcon(com.blurry.image.background.R.id.img_blursize, blurSize);
                            }
                        } else {
                            // Example: at level 3 a tap gives 4 going up or 2 going down. Going
                            // up, 5 wraps to 1, and going down, 1 wraps to 5.
                            if (reverseBlur) {
                                blurSize--; if (blurSize < 1) blurSize = 5;
                            } else {
                                blurSize++; if (blurSize > 5) blurSize = 1;
                            }

                            graffitiView.setBlurSize(blurSize);
                            setLevelIcon(com.blurry.image.background.R.id.img_blursize, blurSize);
                        }
                    }
                    break;
                case com.blurry.image.background.R.id.e_txt_adjust:
                case com.aiming.mdt.R.id.expand_activities_button:
                    if (graffitiView != null) {

                        // 移動モードの場合には解除する
                        if (moveMode) {
                            moveMode = false;
                            graffitiView.setTouchMove(moveMode);
                            updateMoveState(moveMode);
                        }
                        // Move mode is left before the adjust panel opens or closes.
                        adjustMenuOpen = !adjustMenuOpen;
                        setIconTint(com.aiming.mdt.R.id.expand_activities_button, !adjustMenuOpen);
                        setAdjustMenuVisible(adjustMenuOpen);
                    }
                    break;
                case com.aiming.mdt.R.id.async:
                    // This button only closes the adjust panel.
                    collapseAdjustMenu();
                    break;
                case com.blurry.image.background.R.id.offset_img_00:
                    // Each offset button passes its own number, which selectOffsetType also uses
                    // to find the button by name.
                    selectOffsetType(0);
                    break;
                case com.blurry.image.background.R.id.offset_img_01:
                    selectOffsetType(1);
                    break;
                case com.blurry.image.background.R.id.offset_img_02:
                    selectOffsetType(2);
                    break;
                case com.aiming.mdt.R.id.scrollIndicatorDown: // 移動モードを解除
                    if (graffitiView != null) {
                        moveMode = false;
                        graffitiView.setTouchMove(moveMode);
                        updateMoveState(moveMode);
                    }
                    break;
                case com.aiming.mdt.R.id.scrollIndicatorUp: // 拡大
                    if (graffitiView != null) {
                        // Each zoom tap scales by a fixed factor: 1.2 in and 0.8 out.
                        graffitiView.setMoveZoom(1.2f);
                    }
                    break;
                case com.aiming.mdt.R.id.scrollView: // 縮小
                    if (graffitiView != null) {
                        graffitiView.setMoveZoom(0.8f);
                    }
                    break;
                case com.aiming.mdt.R.id.right_side:
                    if (graffitiView != null) {
                        // The right_side button calls rotateLeft, and the screen button calls
                        // rotateRight.
                        graffitiView.rotateLeft();
                    }
                    break;
                case com.aiming.mdt.R.id.screen:
                    if (graffitiView != null) {
                        graffitiView.rotateRight();
                    }
                    break;
            }
        }
    }

    // ******************************************************************************
    // AsyncTask ロード
    // ******************************************************************************
    public static class LoadImageTask extends AsyncTask<Uri, Integer, Long> {

        ProgressDialog progressDialog;
        private WeakReference<AEdit> editRef;

        LoadImageTask(AEdit context) {
            editRef = new WeakReference<>(context);
        }

        @Override
        @SuppressLint("InlinedApi")
        protected void onPreExecute() {
            AEdit activity = editRef.get();

            if (activity == null || activity.isFinishing()) return;
            try {
                // The progress dialog cannot be cancelled, so the user cannot interact until the
                // load finishes. Failure to show it is ignored, and loading is still set.
                progressDialog = new ProgressDialog(activity, ProgressDialog.THEME_HOLO_LIGHT);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(activity.getString(com.aiming.mdt.R.style.Base_Widget_AppCompat_RatingBar_Indicator));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                if (!progressDialog.isShowing()) progressDialog.show();
            } catch (Exception e) {
                e.getMessage();
            }
            activity.loading = true;
        }

        @Override
        protected Long doInBackground(Uri... uris) {

            // Builds the GraffitiView off the main thread. The view is only added to the layout in
            // onPostExecute.
            return loadGraffiti(uris);
        }

        @Override
        protected void onProgressUpdate(Integer... params) {
            onLoadProgress(params);
        }

        @Override
        protected void onPostExecute(Long aLong) {

            showLoadedResult(aLong);
        }

        // ******************************************************************************
        // loadGraffiti
        // ******************************************************************************
        protected Long loadGraffiti(Uri... params) {

            AEdit activity = editRef.get();
            if (activity == null || activity.isFinishing()) return null;
            // The new view is stored on the activity at once. If loadSucceeded has been cleared by
            // then, retryLoad releases it.
            activity.graffitiView = new GraffitiView(activity, params[0]);
            return null;
        }

        // ******************************************************************************
        // showLoadedResult
        // ******************************************************************************
        protected void showLoadedResult(Long result) {

            AEdit activity = editRef.get();
            if (activity == null || activity.isFinishing()) return;
            // exitIfNotReady clears loadSucceeded while a load is running; the finished load is
            // then discarded and the picker is opened again instead of attaching the view.
            if (!activity.loadSucceeded) { // 途中で処理を辞めた場合には次処理に移行しない
                activity.retryLoad();
            } else {
                // The view gets the stored brush level, is added to the layout and sized before
                // its first draw. Nothing is attached if construction returned without a view.
                if (activity.graffitiView != null) {
                    activity.graffitiView.setBlurSize(activity.blurSize);
                    activity.editLayout.addView(activity.graffitiView);
                    activity.setImageSize((int) activity.graffitiView.getViewW(), (int) activity.graffitiView.getViewH());
                    activity.graffitiView.invalidate();
                }
            }
            // プログレスの終了処理
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

            // Cleared last so that exitIfNotReady can act again on its own.
            activity.loading = false;
        }

        protected void onLoadProgress(Integer... params) {
        }
    }

    // ******************************************************************************
    // AsyncTask エフェクト
    // ******************************************************************************
    public class StepTask extends AsyncTask<Integer, Integer, Long> {
        int resultCode = 0;
        Context context;
        ProgressDialog progressDialog;

        public StepTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // The spinner is shown only when the history is not empty. applyResult checks the same
            // condition before it dismisses the spinner.
            if (graffitiView.getListSize() !=0) {
                progressDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(com.aiming.mdt.R.style.TextAppearance_AppCompat_Widget_ActionBar_Title));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();
            }
        }

        @Override
        protected Long doInBackground(Integer... params) {
            return runStep(params);
        }

        protected Long runStep(Integer... params) {

            // The parameter selects the direction: 0 calls stepBackward and 1 calls stepForward.
            // An exception is swallowed and leaves resultCode at 0, which no icon case matches.
            if (graffitiView.getListSize() != 0) {
                try {
                    switch (params[0]) { //　モードにより変え
                        case 0: // 後戻り
                            resultCode = graffitiView.stepBackward();
                            break;
                        case 1: // 前進
                            resultCode = graffitiView.stepForward();
                            break;
                    }
                } catch (Exception ignore) {
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... params) {
            onStepProgress(params);
        }

        @Override
        protected void onPostExecute(Long aLong) {

            applyResult(aLong);
        }

        protected void onStepProgress(Integer... params) {
        }

        protected void applyResult(Long result) {
            if (graffitiView.getListSize() != 0) {
                // Each code returned by the step sets the undo and redo tints in its own way, for
                // example 21 clears the redo tint and tints undo. Any other code, including 0,
                // leaves both icons as they are.
                switch (resultCode) {
                    case 10:
                        setIconTint(com.aiming.mdt.R.id.light, true);
                        break;
                    case 20:
                        setIconTint(com.aiming.mdt.R.id.expanded_menu, false);
                        break;
                    case 21:
                        setIconTint(com.aiming.mdt.R.id.light, true);
                        setIconTint(com.aiming.mdt.R.id.expanded_menu, false);
                        break;
                    case 30:
                        setIconTint(com.aiming.mdt.R.id.expanded_menu, true);
                        break;
                    case 40:
                        setIconTint(com.aiming.mdt.R.id.light, false);
                        setIconTint(com.aiming.mdt.R.id.expanded_menu, true);
                        break;
                }

                progressDialog.dismiss();
                // The view is redrawn on the main thread after the background step has changed its
                // state.
                graffitiView.invalidate();
            }
        }
    }
}
