/*
 * Result of a model request: a Bundle, which may be null, or a message.
 */
package com.wellevex.platform.model;

import android.os.Bundle;

/**
 * 网络相关
 */
public interface ResultCallback {
    void onSuccess(Bundle bundle);

    void onFailure(String msg);
}
