/*
 * Base for the platform's screens. It takes a string resolver when the context is attached, sets
 * one theme at creation, and shows a modal loading dialog through the showLoading/hideLoading
 * pair. Subclasses read localized text through getLocalString. That method relies on the resolver
 * set in attachBaseContext, which runs before onCreate, so it works from onCreate onward.
 */
package com.wellevex.platform.view.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.wellevex.common.utils.LogUtils;
import com.wellevex.platform.R;
import com.wellevex.platform.util.StringResolver;
import com.wellevex.platform.view.BaseView;
import com.wellevex.platform.view.LoadingDialog;

abstract public class WellevexBaseActivity extends AppCompatActivity implements BaseView {
    private StringResolver resourceManager;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        resourceManager = StringResolver.getInstance();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.WellevexActivityTheme);
        LogUtils.d("baseActivity onCreate");
    }

    protected String getLocalString(int textId) {
        return resourceManager.getString(textId);
    }

    private LoadingDialog mLoadingView;

    @Override
    public void showLoading(String msg) {
        // The dialog is built on the first call and reused after that. It ignores outside touches
        // and the back key, so only hideLoading closes it.
        if (mLoadingView == null) {
            mLoadingView = new LoadingDialog(this);
            mLoadingView.setCanceledOnTouchOutside(false);
            mLoadingView.setCancelable(false);
        }
        // A null or empty msg keeps whatever message the dialog showed last.
        if (!TextUtils.isEmpty(msg)) {
            mLoadingView.setMessage(msg);
        }
        mLoadingView.show();
    }

    @Override
    public void hideLoading() {
        // Does nothing if showLoading was never called.
        if (mLoadingView != null) {
            mLoadingView.dismiss();
        }
    }
}
