package com.wellevex.platform.view;

/**
 * Loading indicator shared by the platform screens.
 */
public interface BaseView {
    void showLoading(String msg);

    void hideLoading();
}
