/*
 * Resolves an advertising identifier and hands it to an AdIdCallback. It reads the value cached in
 * SessionPrefs first and goes to AdvertisingIdClient only when that value is empty. loadAdId stops
 * there and reports an empty string on failure without storing anything. loadAdIdWithPermission
 * stores every value it resolves back into SessionPrefs. When the Google lookup fails, it falls
 * back to a UUID kept in the file at StoragePaths.uuidFilePath, asking for WRITE_EXTERNAL_STORAGE
 * if needed, or to a fresh UUID kept only in SessionPrefs when the user refuses.
 */
package com.wellevex.nosdk.identity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.wellevex.common.tool.AdvertisingIdClient;
import com.wellevex.common.tool.RequestPermissionManager;
import com.wellevex.common.utils.FileUtils;
import com.wellevex.common.utils.LogUtils;
import com.wellevex.nosdk.constants.StoragePaths;
import com.wellevex.nosdk.prefs.SessionPrefs;

import java.util.UUID;

public class AdIdHelper {

    /**
     * Receives the resolved identifier; each branch shown ends in a single onAdIdLoaded call.
     */
    public interface AdIdCallback {
        void onAdIdLoaded(String adId);
    }

    /**
     * 加载 AdId
     * 优先从 SP 读取，为空则从 Google Play Services 获取
     * 获取失败时返回空字符串
     */
    public static void loadAdId(Context context, final AdIdCallback callback) {
        // 1. 尝试从 SP 读取
        String spAdId = SessionPrefs.getInstance().getAdId();
        LogUtils.d("从Sp中读取AdId = " + spAdId);

        // TextUtils.isEmpty treats both null and an empty preference as missing, so an unset value
        // falls through to the Google lookup.
        if (!TextUtils.isEmpty(spAdId)) {
            LogUtils.d("AdId不为空，流程结束");
            callback.onAdIdLoaded(spAdId);
            return;
        }

        // 2. 从 Google Play Services 读取
        LogUtils.d("AdId为空，从Google框架中读取AdId");
        // Nothing is written to SessionPrefs on this path, so each call of loadAdId queries Google
        // again until some other path stores an id.
        AdvertisingIdClient.getGoogleAdId(context, new AdvertisingIdClient.Callback() {
            @Override
            public void onSuccess(String adId) {
                callback.onAdIdLoaded(adId);
            }

            @Override
            public void onFailed(String message) {
                // The failure message is dropped and an empty string is reported instead of null,
                // so callers can test the result with TextUtils.isEmpty.
                callback.onAdIdLoaded("");
            }
        });
    }

    /**
     * 加载 AdId（带权限检查和 SD 卡读取）
     * 用于更完整的流程，包括权限申请和本地缓存
     */
    public static void loadAdIdWithPermission(final Activity activity, final AdIdCallback callback) {
        // 1. 尝试从 SP 读取
        String spAdId = SessionPrefs.getInstance().getAdId();
        LogUtils.d("从Sp中读取AdId = " + spAdId);

        if (!TextUtils.isEmpty(spAdId)) {
            LogUtils.d("AdId不为空，流程结束");
            callback.onAdIdLoaded(spAdId);
            return;
        }

        // 2. 从 Google Play Services 读取
        LogUtils.d("AdId为空，从Google框架中读取AdId");
        AdvertisingIdClient.getGoogleAdId(activity, new AdvertisingIdClient.Callback() {
            @Override
            public void onSuccess(String adId) {
                LogUtils.d("从Google读取AdId成功：" + adId);
                LogUtils.d("保存到Sp中");
                // Caching the Google id makes the next call of either loader return at the
                // SessionPrefs check without querying Google.
                SessionPrefs.getInstance().setAdId(adId);
                LogUtils.d("流程结束");
                callback.onAdIdLoaded(adId);
            }

            @Override
            public void onFailed(String message) {
                LogUtils.e("从Google读取AdId失败：" + message);
                LogUtils.d("先检测是否有SD权限，如果有，读取保存的AdId文件");

                // 检查 SD 卡权限
                boolean hasSDPermission = RequestPermissionManager.getInstance()
                        .checkPermissionGrant(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                // Storage permission is checked because the UUID file is read here and, when
                // empty, also written.
                if (hasSDPermission) {
                    // 有权限，直接读取 SD 卡文件
                    LogUtils.d("有写SD卡权限，进行读sd卡对应的文件");
                    LogUtils.d("uuid文件路径：" + StoragePaths.uuidFilePath);
                    String uuid = FileUtils.readFile(StoragePaths.uuidFilePath);
                    LogUtils.d("uuid = " + uuid);

                    // A missing or empty file yields a new random UUID, which is written to the
                    // file so later reads of that file return the same value.
                    if (TextUtils.isEmpty(uuid)) {
                        LogUtils.d("从SD卡读取的UUID为空，创建新的并保存");
                        uuid = UUID.randomUUID().toString();
                        LogUtils.d("生成的UUID = " + uuid);
                        FileUtils.writeFile(uuid, StoragePaths.uuidFilePath);
                    }

                    LogUtils.d("流程结束");
                    // The UUID, whether reused or new, is also cached in SessionPrefs so the next
                    // call stops at the first check.
                    SessionPrefs.getInstance().setAdId(uuid);
                    callback.onAdIdLoaded(uuid);
                } else {
                    // 没有权限，尝试申请
                    LogUtils.d("没有SD卡权限，动态申请权限");
                    RequestPermissionManager.getInstance().requestPermissions(
                            activity,
                            11001,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            new RequestPermissionManager.OnRequestPermissionCallback() {
                                @Override
                                public void onRequestPermissionsResult(int requestCode,
                                                                       String[] permissions,
                                                                       int[] grantResults) {
                                    // 判断用户是否点同意授权
                                    if (grantResults != null && grantResults.length > 0
                                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                        // 用户授权了，可以进行写操作
                                        LogUtils.d("用户授权了，可以进行写操作，将UUID写到SD卡中");
                                        LogUtils.d("先读取存uuid的文件是否存在，如果不存在再产生uuid进行保存");

                                        String uuid = FileUtils.readFile(StoragePaths.uuidFilePath);
                                        LogUtils.d("读取的uuid = " + uuid);

                                        if (TextUtils.isEmpty(uuid)) {
                                            LogUtils.d("从SD卡读取的UUID为空，创建新的并保存");
                                            uuid = UUID.randomUUID().toString();
                                            LogUtils.d("生成的UUID = " + uuid);
                                            FileUtils.writeFile(uuid, StoragePaths.uuidFilePath);
                                        }

                                        LogUtils.d("流程结束");
                                        SessionPrefs.getInstance().setAdId(uuid);
                                        callback.onAdIdLoaded(uuid);
                                    } else {
                                        // 用户没授权，uuid只能保存到sp中了
                                        LogUtils.e("用户没授权，UUID只能保存到SP中了！");
                                        // Without storage access the UUID lives only in
                                        // SessionPrefs, so clearing those preferences loses it and
                                        // a later call generates a different id.
                                        String uuid = UUID.randomUUID().toString();
                                        LogUtils.d("生成的UUID保存到SP中，下次直接使用");
                                        LogUtils.d("产生一个UUID作为AdId使用：uuid = " + uuid);
                                        LogUtils.d("流程结束");
                                        SessionPrefs.getInstance().setAdId(uuid);
                                        callback.onAdIdLoaded(uuid);
                                    }
                                }
                            }
                    );
                }
            }
        });
    }
}
