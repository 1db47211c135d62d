/*
 * Abstract Dialog base whose getString resolves text through ResourceUtils rather than the
 * dialog's Context, shared by AgeDialog and LoginDialog.
 */
package com.wellevex.nosdk.ui;

import android.app.Dialog;
import android.content.Context;

import com.wellevex.nosdk.identity.ResourceUtils;

public abstract class BaseDialog extends Dialog {
    public BaseDialog(Context context) {
        super(context);
    }

    public BaseDialog(Context context,int themeResId) {
        super(context,themeResId);
    }

    protected String getString(int resId) {
        return ResourceUtils.getString(resId);
    }
}
