/*
 * Progress dialog with an optional message line that is hidden when the message is empty.
 */
package com.wellevex.platform.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.wellevex.platform.R;

public class LoadingDialog extends Dialog {
    private String message;
    private TextView messageView;

    public LoadingDialog(Context context) {
        super(context);
    }

    /**
     * Can be called before or after the dialog is created: before onCreate only the field is
     * stored, and afterwards the text view is updated as well.
     */
    public void setMessage(String message) {
        this.message = message;
        if (messageView != null) {
            if (!TextUtils.isEmpty(this.message)) {
                this.messageView.setVisibility(View.VISIBLE);
                this.messageView.setText(this.message);
            } else {
                this.messageView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_wellevex_loading);
        this.messageView = this.findViewById(R.id.text);
        // Applies a message stored before creation; a null or empty message hides the text view.
        if (!TextUtils.isEmpty(this.message)) {
            this.messageView.setText(this.message);
        } else {
            this.messageView.setVisibility(View.GONE);
        }
    }
}
