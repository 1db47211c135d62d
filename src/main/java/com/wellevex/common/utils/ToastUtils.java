/*
 * Shows a short toast from any thread, moving the call onto the main looper when needed.
 */
package com.wellevex.common.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils {

    /**
     * Short toast on the main thread; a null context shows nothing.
     */
    public static void showToast(Context context, final CharSequence text) {
        if (context == null) {
            return;
        }
        // Only the application context is captured, so the posted Runnable keeps no reference to
        // the context that was passed in.
        final Context appContext = context.getApplicationContext();
        // On the main thread the toast shows at once; from any other thread it is posted and
        // appears later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
