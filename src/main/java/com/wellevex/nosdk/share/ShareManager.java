package com.wellevex.nosdk.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.wellevex.common.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Shares text or an image through the system's send screen. type is the package of the app to
 * share to; when it is empty or that app can't take the share, the system chooser opens.
 * Images are written to the cache folder that xml/omni_file_paths opens to the FileProvider.
 */
public class ShareManager {
    public static final String FILE_PROVIDER_AUTHORITY = "com.wellevex.nosdk.fileprovider";

    public static void shareText(Activity activity, String content, String type) {
        if (activity == null || TextUtils.isEmpty(content)) {
            LogUtils.e("shareText: activity or content is empty");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, content);
        send(activity, intent, type);
    }

    public static void shareImage(Activity activity, Bitmap bitmap, String type) {
        if (activity == null || bitmap == null) {
            LogUtils.e("shareImage: activity or bitmap is null");
            return;
        }
        File file = new File(activity.getCacheDir(), "omni_share_image.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            LogUtils.e("shareImage: can't write the image, " + e);
            return;
        }
        Uri uri = FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        send(activity, intent, type);
    }

    private static void send(Activity activity, Intent intent, String type) {
        if (!TextUtils.isEmpty(type)) {
            intent.setPackage(type);
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
                return;
            }
            intent.setPackage(null);
        }
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
