/*
 * Shows a short toast with the given text.
 */
package jp.dp.image.blur.app.activity;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    // show
    public static void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
