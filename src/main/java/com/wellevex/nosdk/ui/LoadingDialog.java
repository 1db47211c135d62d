/*
 * Loading dialog in the AppCompat dialog theme; on creation it shows message in the text view when
 * non-empty and otherwise hides that view with GONE.
 */
package com.wellevex.nosdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.wellevex.nosdk.R;

public class LoadingDialog extends Dialog {

    private String message;

    private TextView messageView;


    public LoadingDialog(Context context) {
        super(context, R.style.Theme_AppCompat_Dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_nosdk_loading);
        // The view can only be found after setContentView has inflated the layout.
        messageView = findViewById(R.id.text);
        if (!TextUtils.isEmpty(message))
            messageView.setText(message);
        else
            messageView.setVisibility(View.GONE);
    }
}
