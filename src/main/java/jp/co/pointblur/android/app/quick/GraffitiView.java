/*
 * Loads a picture from a content URI at a sampled size, then lets the user paint strokes that
 * reveal an effected copy of the picture (or, as eraser, the original), apply whole-picture
 * effects with a preview, turn, pan and zoom, and undo or redo. Each edit adds a new bitmap to
 * steps and points curBmp at it; back counts how many of those are undone. drawMatrix links
 * picture pixels to view pixels and is shared by touch mapping, drawing and saving, so touches and
 * saves need a laid-out view and a loaded picture. Colour adjustments live only in filter, which
 * onDraw and getSaveImg apply on top of curBmp.
 */
package jp.co.pointblur.android.app.quick;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;
import java.util.ArrayList;

import jp.dp.image.blur.app.activity.AEdit;

/**
 * Editing view of AEdit. Every edit makes a new bitmap and never changes an old one, so each history
 * step is the bitmap after it; rotation, pan and zoom live only in the draw matrix.
 */
public class GraffitiView extends View {

    /**
     * Owner screen, read for menu state (effectMenuOpen, fullEditMode) and called back to close
     * menus, refresh the undo and redo icons and leave when loading fails.
     */
    private final AEdit activity;
    /**
     * orgBmp is the decoded picture, kept until the next load; curBmp is always orgBmp or one of
     * steps; previewBmp, while not null, is drawn in place of curBmp.
     */
    private Bitmap orgBmp, curBmp, previewBmp;
    /**
     * Bitmaps after each edit, oldest first. With back undone, the shown one is steps[size - back
     * - 1], or orgBmp when none are left; for example, 3 steps and back 1 show steps[1].
     */
    private final ArrayList<Bitmap> steps = new ArrayList<>();
    private int back = 0;
    private float viewW, viewH;

    /**
     * pointType's last digit picks the effect (32 is blur) and blurSize is its level; pathSize is
     * the stroke width in view pixels; offsetType 0..2 with offset in view pixels; rot counts
     * quarter turns, 0..3.
     */
    private int pointType = 32, blurSize = 3, pathSize = 50, offsetType = 0, offset = 0, rot = 0;
    /**
     * Neutral values: with bright 0, contrast, saturation and warmth 100 and hue 0, updateFilter
     * builds an identity colour matrix.
     */
    private int bright = 0, contrast = 100, saturation = 100, warmth = 100, hue = 0;
    private boolean eraser, straightLine, guide = true, adjustMenu, touchMove, saveTime, altSave, seeOriginal, offsetMenuTime;
    /**
     * Stays null until the first adjustment; a null filter leaves colours unchanged in both onDraw
     * and getSaveImg.
     */
    private ColorFilter filter;
    /**
     * User pan and zoom, applied after the fit and turn; while it is identity,
     * needsSaveTypeSelection is false.
     */
    private final Matrix move = new Matrix();
    private final Paint bmpPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Stroke in progress in picture pixels; not null only between ACTION_DOWN and ACTION_UP or
     * ACTION_CANCEL.
     */
    private Path path;
    /**
     * In move mode downX/downY hold the last finger position in view pixels; while painting they
     * hold the stroke start in picture pixels. touchX/touchY are the brush point in view pixels,
     * for the guide circle.
     */
    private float downX, downY, touchX, touchY;

    // Runs on LoadImageTask's background thread as well, so it touches no UI.
    public GraffitiView(AEdit activity, Uri uri) {
        super(activity);
        this.activity = activity;
        // Round caps and joins give the one-point path that ACTION_DOWN adds a round dot, so a tap
        // leaves a mark.
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setStrokeWidth(3);
        guidePaint.setColor(Color.WHITE);
        load(uri);
    }

    private void load(Uri uri) {
        // Recycles the previous picture and its history before decoding the new one; the
        // adjustment values and filter are not reset here.
        release();
        back = 0; rot = 0; path = null;
        move.reset();
        try {
            ContentResolver cr = activity.getContentResolver();
            BitmapFactory.Options o = new BitmapFactory.Options();
            // First pass reads only the size; the stream is opened again for the second pass
            // because this one has been consumed.
            o.inJustDecodeBounds = true;
            InputStream in = cr.openInputStream(uri);
            BitmapFactory.decodeStream(in, null, o);
            in.close();
            // The largest power of two that keeps the picture at least as big as it is shown.
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            // Scale that fits the picture to the screen, e.g. 4000x3000 on a 1080x1920 screen
            // gives k = min(0.27, 0.64) = 0.27.
            float k = Math.min(dm.widthPixels / (float) o.outWidth, dm.heightPixels / (float) o.outHeight);
            o.inJustDecodeBounds = false;
            // With k = 0.27: n = 2 gives 0.54 <= 1, so the sample size is 2; n = 4 gives 1.08 and
            // stops, decoding 2000x1500. When k >= 0.5 the loop sets nothing and the picture
            // decodes at full size.
            for (int n = 2; n * k <= 1 && n < o.outWidth; n *= 2) o.inSampleSize = n;
            in = cr.openInputStream(uri);
            Bitmap b = BitmapFactory.decodeStream(in, null, o);
            in.close();
            // A mutable ARGB_8888 copy so later copies share one format; orgBmp and curBmp start
            // as the same object, and the decoded bitmap is freed.
            orgBmp = curBmp = b.copy(Bitmap.Config.ARGB_8888, true);
            b.recycle();
            viewW = dm.widthPixels;
            // Fits to screen width first and shrinks when too tall: 2000x1500 on 1080x1920 gives
            // 1080x810, which fits, so the second branch is skipped.
            viewH = viewW * curBmp.getHeight() / curBmp.getWidth();
            if (viewH > dm.heightPixels) {
                viewW = viewW * dm.heightPixels / viewH;
                viewH = dm.heightPixels;
            }
        } catch (Exception e) {
            // A failed open or decode leaves curBmp null, which onTouchEvent and onDraw check
            // before doing anything.
            activity.exitIfNotReady();
        }
    }

    public void reloadImage(Uri uri) {
        load(uri);
        invalidate();
    }

    /**
     * curBmp is never recycled on its own: it is always orgBmp or a member of steps, both of which
     * are freed here.
     */
    public void release() {
        for (Bitmap b : steps) b.recycle();
        if (orgBmp != null) orgBmp.recycle();
        if (previewBmp != null) previewBmp.recycle();
        steps.clear();
        orgBmp = curBmp = previewBmp = null;
    }

    public float getViewW() { return viewW; }

    public float getViewH() { return viewH; }

    /*** effects ***/
    // The whole picture with effect type (last digit: 2 blur, 3 square, 4 triangle, 6 dot, 7 hexagon) at level 1..5.
    private static Bitmap effect(Bitmap src, int type, int level) {
        // Level 0 or less returns src itself, not a copy.
        if (level <= 0) return src;
        // c is the cell size: level times the longer side over 50, at least 2; 1000x800 at level 3
        // gives c = 60.
        int w = src.getWidth(), h = src.getHeight(), c = Math.max(2, level * Math.max(w, h) / 50), k = type % 10;
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(out);
        Paint p = new Paint(0);
        p.setFilterBitmap(k != 3);
        // Shrinks to one pixel per cell and stretches back: 1000/60 by 800/60 gives 16x13 cells.
        // Filtering smooths that into a blur; square (3) leaves filtering off, so the cells stay
        // hard blocks.
        cv.drawBitmap(Bitmap.createScaledBitmap(src, Math.max(1, w / c), Math.max(1, h / c), k != 3), null, new Rect(0, 0, w, h), p);
        // Last digits below 4, blur and square among them, need nothing more.
        if (k < 4) return out;
        // Shapes are drawn over the blur, each in the colour of its cell from a sample of two pixels per cell.
        Bitmap sm = Bitmap.createScaledBitmap(src, w * 2 / c + 1, h * 2 / c + 1, true);
        // r is half a cell and hr the hexagon's corner radius c/sqrt(3), which makes each hexagon
        // c wide across its flats; hexagon rows are 0.866c apart so they interlock, other shapes
        // use rows c apart.
        float r = c / 2f, hr = c / 1.732f, dy = k == 7 ? c * 0.866f : c;
        int row = 0;
        // Both loops run one cell past the picture so the shapes also cover the right and bottom
        // edges; odd hexagon rows start half a cell left.
        for (float y = 0; y < h + c; y += dy, row++) {
            for (float x = (k == 7 && row % 2 == 1) ? -r : 0; x < w + c; x += c) {
                if (k == 6) {
                    p.setColor(sample(sm, x + r, y + r, w, h));
                    // Circles of diameter c touch their neighbours only at the sides, so the blur
                    // underneath shows in the gaps.
                    cv.drawCircle(x + r, y + r, r, p);
                } else if (k == 4) {
                    // The cell is split along its diagonal from top-right to bottom-left, and each
                    // triangle takes the colour at its centroid, a third and two thirds of the way
                    // across.
                    poly(cv, p, sample(sm, x + c / 3f, y + c / 3f, w, h), x, y, x + c, y, x, y + c);
                    poly(cv, p, sample(sm, x + c * 2 / 3f, y + c * 2 / 3f, w, h), x + c, y, x + c, y + c, x, y + c);
                } else {
                    float[] v = new float[12];
                    for (int n = 0; n < 6; n++) {
                        // Corners at 30, 90, 150 degrees and so on, giving a hexagon with a point
                        // at top and bottom, centred on (x, y).
                        double a = Math.PI / 3 * n + Math.PI / 6;
                        v[2 * n] = x + (float) (hr * Math.cos(a));
                        v[2 * n + 1] = y + (float) (hr * Math.sin(a));
                    }
                    poly(cv, p, sample(sm, x, y, w, h), v);
                }
            }
        }
        return out;
    }

    private static int sample(Bitmap sm, float x, float y, int w, int h) {
        // Scales picture coordinates to the sample bitmap, then clamps, since edge cells reach
        // past the picture: x = 1010 with w = 1000 and a 34-pixel-wide sample maps to 34 and is
        // clamped to 33.
        int sx = (int) (x * sm.getWidth() / w), sy = (int) (y * sm.getHeight() / h);
        return sm.getPixel(Math.min(sm.getWidth() - 1, Math.max(0, sx)), Math.min(sm.getHeight() - 1, Math.max(0, sy)));
    }

    /**
     * Takes x,y pairs; the fill style of the paint closes the outline without an explicit close.
     */
    private static void poly(Canvas cv, Paint p, int color, float... xy) {
        Path pt = new Path();
        pt.moveTo(xy[0], xy[1]);
        for (int n = 2; n < xy.length; n += 2) pt.lineTo(xy[n], xy[n + 1]);
        p.setColor(color);
        cv.drawPath(pt, p);
    }

    /*** point brush ***/
    public void setPointEdtTypeNo(int type) { pointType = type; }

    public void setBlurSize(int size) { blurSize = size; }

    public void setPathSize(int size) { pathSize = size; }

    // isEraser true with type 39 restores the original picture; false returns to the point type.
    public void setEditMode(boolean isEraser, int type) {
        eraser = isEraser;
        // While eraser is set the type is ignored and strokes draw from orgBmp.
        if (!isEraser) pointType = type;
    }

    public void setFlagStraightLine(boolean flag) { straightLine = flag; }

    public void setFlagGuide(boolean flag) { guide = flag; }

    public void setOffsetType(int type) { offsetType = type; invalidate(); }

    public void setOffset(int px) { offset = px; invalidate(); }

    public void setOffsetMenuTime(boolean flag) { offsetMenuTime = flag; invalidate(); }

    public void setAdjustMenu(boolean flag) { adjustMenu = flag; }

    public void setTouchMove(boolean flag) { touchMove = flag; }

    /**
     * Clears altSave so each save starts with the default save type.
     */
    public void setSaveTime(boolean flag) { saveTime = flag; altSave = false; }

    // The brush point: offset px up (type 0), up-left (1) or up-right (2) from the finger.
    private float[] offsetPoint(float x, float y) {
        // 0.7071 is 1/sqrt(2), so a diagonal offset lies offset pixels away: offset 100, type 1
        // moves the point 70.7 left and 70.7 up.
        float d = offsetType == 0 ? offset : offset * 0.7071f;
        return new float[]{x + (offsetType == 1 ? -d : offsetType == 2 ? d : 0), y - d};
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Nothing loaded: the touch is not consumed.
        if (curBmp == null) return false;
        // A touch while the effect menu or offset panel is open only closes it and starts no
        // stroke.
        if (activity.effectMenuOpen) {
            activity.exitEffectMenu();
            return true;
        }
        if (offsetMenuTime) {
            offsetMenuTime = false;
            activity.setOffsetMenu(false);
            invalidate();
            return true;
        }
        float x = e.getX(), y = e.getY();
        if (touchMove) {
            if (e.getAction() == MotionEvent.ACTION_MOVE) {
                // Pans by the finger's movement in view pixels, applied after the fit and turn.
                move.postTranslate(x - downX, y - downY);
                invalidate();
            }
            // Updated on every event, DOWN included, so the first MOVE's step is measured from
            // where the finger landed.
            downX = x; downY = y;
            return true;
        }
        // Touches are consumed but ignored during full edit, the adjust menu and saving.
        if (activity.fullEditMode || adjustMenu || saveTime) return true;
        float[] p = offsetPoint(x, y);
        touchX = p[0]; touchY = p[1];
        Matrix m = drawMatrix(), inv = new Matrix();
        m.invert(inv);
        // The offset is applied in view pixels, then the inverse draw matrix turns the point into
        // picture pixels; touchX/touchY keep the view position.
        inv.mapPoints(p);
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The whole picture is effected once per stroke and used as a shader in picture
                // pixels, so the stroke reveals it exactly where it passes.
                strokePaint.setShader(new BitmapShader(eraser ? orgBmp : effect(curBmp, pointType, blurSize), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                // mapRadius(1) is the matrix scale, so the width stays pathSize on screen: 20 view
                // pixels on a view five times the picture gives 4 picture pixels.
                strokePaint.setStrokeWidth(pathSize / m.mapRadius(1));
                downX = p[0]; downY = p[1];
                path = new Path();
                path.moveTo(downX, downY);
                path.lineTo(downX, downY);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // MOVE or UP with no stroke started, e.g. after a menu-closing DOWN or a cancel,
                // is ignored.
                if (path == null) break;
                if (straightLine) {
                    // Straight-line mode rebuilds the path from the start point on each event, so
                    // only start to current point is kept.
                    path.rewind();
                    path.moveTo(downX, downY);
                }
                path.lineTo(p[0], p[1]);
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    Bitmap b = curBmp.copy(Bitmap.Config.ARGB_8888, true);
                    // onDraw sets the adjustment filter on this paint; clearing it keeps
                    // adjustments out of the stored pixels, since they are applied again at draw
                    // and save.
                    strokePaint.setColorFilter(null);
                    new Canvas(b).drawPath(path, strokePaint);
                    path = null;
                    addStep(b);
                    activity.updateUndoRedoIcons(false);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                path = null;
                break;
        }
        invalidate();
        return true;
    }

    /*** drawing and move ***/
    // Picture pixels to view pixels: fitted and centred, turned (and refitted), then panned and zoomed.
    private Matrix drawMatrix() {
        // s fits the unturned picture into the view; cx, cy is the view centre, the pivot for the
        // turn.
        float s = baseScale(), cx = getWidth() / 2f, cy = getHeight() / 2f;
        float bw = curBmp.getWidth() * s, bh = curBmp.getHeight() * s;
        Matrix m = new Matrix();
        m.setScale(s, s);
        m.postTranslate(cx - bw / 2, cy - bh / 2);
        m.postRotate(rot * 90, cx, cy);
        // A quarter turn swaps width and height, so the picture is fitted again: view 1080x1920
        // with a 1080x810 fitted picture gives f = min(1080/810, 1920/1080) = 1.333, drawing it
        // 1080 wide and 1440 tall.
        if (rot % 2 == 1) {
            float f = Math.min(getWidth() / bh, getHeight() / bw);
            m.postScale(f, f, cx, cy);
        }
        // Concatenated last, so the pan is in view pixels and setMoveZoom zooms about the view
        // centre.
        m.postConcat(move);
        return m;
    }

    private float baseScale() {
        // Needs a loaded picture and a laid-out view; with zero view size it returns 0.
        return Math.min(getWidth() / (float) curBmp.getWidth(), getHeight() / (float) curBmp.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (curBmp == null) return;
        canvas.save();
        canvas.concat(drawMatrix());
        // The original view shows orgBmp with no adjustment filter; otherwise a preview wins over
        // curBmp.
        bmpPaint.setColorFilter(seeOriginal ? null : filter);
        canvas.drawBitmap(seeOriginal ? orgBmp : previewBmp != null ? previewBmp : curBmp, 0, 0, bmpPaint);
        if (path != null) {
            // The live stroke gets the same filter as the picture under it so it matches while
            // drawn.
            strokePaint.setColorFilter(filter);
            canvas.drawPath(path, strokePaint);
        }
        // Restored first, so the guide circle is drawn in view pixels at the brush point with the
        // stroke's on-screen width.
        canvas.restore();
        if (path != null && guide) canvas.drawCircle(touchX, touchY, pathSize / 2f, guidePaint);
        if (offsetMenuTime) {
            // Offset preview: a small dot where a finger at the view centre would be and the brush
            // circle where the stroke would go.
            float[] p = offsetPoint(getWidth() / 2f, getHeight() / 2f);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, 4, guidePaint);
            canvas.drawCircle(p[0], p[1], pathSize / 2f, guidePaint);
        }
    }

    public void setMoveZoom(float zoom) {
        move.postScale(zoom, zoom, getWidth() / 2f, getHeight() / 2f);
        invalidate();
    }

    /**
     * +3 mod 4 turns left one quarter without a negative value.
     */
    public void rotateLeft() { rot = (rot + 3) % 4; invalidate(); }

    public void rotateRight() { rot = (rot + 1) % 4; invalidate(); }

    /*** full edit ***/
    public void startFullEdit() { previewBmp = null; }

    public void previewFullEdit(int level, int type) {
        if (curBmp == null) return;
        // Each preview is built from curBmp, so previews replace each other rather than stack.
        previewBmp = effect(curBmp, type, level);
        invalidate();
    }

    public void clearFullPreview() { previewBmp = null; invalidate(); }

    public void cancelFullEdit() { previewBmp = null; invalidate(); }

    public void applyFullEdit(int type, int level) {
        if (curBmp == null) return;
        // Computed again from curBmp rather than from the preview; the argument order is (type,
        // level), the reverse of previewFullEdit.
        addStep(effect(curBmp, type, level));
        previewBmp = null;
        invalidate();
    }

    /*** history ***/
    // A new step drops the undone ones.
    private void addStep(Bitmap b) {
        // With steps [a, b, c] and back 2, b and c are removed before the new step d, leaving [a,
        // d] and back 0.
        while (back > 0) {
            steps.remove(steps.size() - 1);
            back--;
        }
        steps.add(b);
        curBmp = b;
    }

    private Bitmap current() {
        // n is how many steps are still applied; 0 means back to the original.
        int n = steps.size() - back;
        return n == 0 ? orgBmp : steps.get(n - 1);
    }

    public int getListSize() { return steps.size(); }

    public int getbackSize() { return back; }

    // 21: nothing left to undo, 10: more to undo.
    public int stepBackward() {
        // With no steps, back stays 0, equals the size and 21 is returned at once.
        if (back < steps.size()) back++;
        curBmp = current();
        return back == steps.size() ? 21 : 10;
    }

    // 40: nothing left to redo, 30: more to redo.
    public int stepForward() {
        if (back > 0) back--;
        curBmp = current();
        return back == 0 ? 40 : 30;
    }

    /**
     * The adjustment values, turn and pan are left as they are.
     */
    public void clearAll() {
        steps.clear();
        back = 0;
        curBmp = orgBmp;
        previewBmp = null;
        invalidate();
    }

    /*** adjust ***/
    public void setBrightPaint(int value) { bright = value; updateFilter(); }

    public void setContrast(int value) { contrast = value; updateFilter(); }

    public void setSaturation(int value) { saturation = value; updateFilter(); }

    public void setWarmth(int value) { warmth = value; updateFilter(); }

    public void setHue(int value) { hue = value; updateFilter(); }

    public void setFlag_seeOriginal(boolean flag) { seeOriginal = flag; invalidate(); }

    // Saturation, then contrast, brightness and warmth (red up, blue down), then a hue turn about the grey axis.
    private void updateFilter() {
        // c scales each channel about mid-grey, since t includes 128(1 - c): at contrast 150, 128
        // stays 128 (192 - 64). Brightness adds twice its value; warmth 140 gives w = 20, adding
        // 20 to red and taking 20 from blue.
        float c = contrast / 100f, t = 128 * (1 - c) + bright * 2, w = (warmth - 100) / 2f;
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(saturation / 100f);
        // Rows give the new R, G, B and A as a 4x5 matrix, the fifth column an added offset.
        cm.postConcat(new ColorMatrix(new float[]{c, 0, 0, 0, t + w, 0, c, 0, 0, t, 0, 0, c, 0, t - w, 0, 0, 0, 1, 0}));
        double a = Math.toRadians(hue);
        float co = (float) Math.cos(a), s = (float) (Math.sin(a) / Math.sqrt(3)), u = (1 - co) / 3;
        // Rotation about the grey axis (1,1,1): at hue 120, co = -0.5, u = 0.5, s = 0.5, so new
        // red takes blue, green takes red and blue takes green, and greys stay unchanged.
        cm.postConcat(new ColorMatrix(new float[]{co + u, u - s, u + s, 0, 0, u + s, co + u, u - s, 0, 0, u - s, u + s, co + u, 0, 0, 0, 0, 0, 1, 0}));
        filter = new ColorMatrixColorFilter(cm);
        invalidate();
    }

    /*** save ***/
    public boolean needsSaveTypeSelection() { return !move.isIdentity(); }

    public void selectAlternateSave() { altSave = true; }

    // Type 1 (zoomed or panned): the view's frame at picture resolution; otherwise the whole turned picture.
    public Bitmap getSaveImg() {
        if (curBmp == null) return null;
        Matrix m = new Matrix();
        RectF r;
        if (needsSaveTypeSelection() && !altSave) {
            // Scaling the view frame by 1/baseScale keeps picture resolution: a 1080x1920 view
            // with s = 0.54 gives a 2000x3556 output.
            float s = 1 / baseScale();
            m.set(drawMatrix());
            m.postScale(s, s);
            r = new RectF(0, 0, getWidth() * s, getHeight() * s);
        } else {
            // Turns about the origin, then shifts the turned bounds back to (0, 0): 2000x1500 with
            // one quarter turn maps to (-1500, 0, 0, 2000) and is shifted to 1500x2000.
            m.setRotate(rot * 90);
            r = new RectF(0, 0, curBmp.getWidth(), curBmp.getHeight());
            m.mapRect(r);
            m.postTranslate(-r.left, -r.top);
        }
        Bitmap out = Bitmap.createBitmap(Math.round(r.width()), Math.round(r.height()), Bitmap.Config.ARGB_8888);
        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        // The adjustment filter is baked into the output; a preview and the original view play no
        // part in the saved pixels.
        p.setColorFilter(filter);
        new Canvas(out).drawBitmap(curBmp, m, p);
        return out;
    }
}
