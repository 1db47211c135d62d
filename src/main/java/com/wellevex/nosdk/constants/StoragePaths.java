package com.wellevex.nosdk.constants;

import android.os.Environment;

import java.io.File;

/**
 * 本地文件路径
 */
public class StoragePaths {
    // uuid文件存储路径
    public static final String uuidFilePath = Environment.getExternalStorageDirectory() + File.separator
                                              + "OMNISDK" + File.separator + "uuid";
}
