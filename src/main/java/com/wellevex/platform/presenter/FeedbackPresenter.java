/*
 * Validates the feedback form and sends it through ContactModel, reporting the result to an
 * EmailView. The content checks run first and the email check after them. The first failing check
 * reports its message and stops before any request. submit needs a view set beforehand, while the
 * callbacks tolerate a view detached during the request.
 */
package com.wellevex.platform.presenter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.wellevex.common.utils.TextCheckUtils;
import com.wellevex.platform.R;
import com.wellevex.platform.model.ContactModel;
import com.wellevex.platform.model.ResultCallback;
import com.wellevex.platform.util.StringResolver;
import com.wellevex.platform.view.EmailView;

public class FeedbackPresenter {
    private EmailView view;
    private ContactModel repository;

    public FeedbackPresenter(Context context) {
        repository = new ContactModel(context);
    }

    public void setView(EmailView view) {
        this.view = view;
    }

    public void submit() {
        String content = view.getContent();
        if (TextUtils.isEmpty(content)) {
            view.sendEmailFailed(getString(R.string.wellevex_contact_content_hint));
            return;
        }
        // The content must be 10 to 1000 characters long, inclusive. For example, 9 characters
        // fails here and 1001 fails the next check. The content is not trimmed, so whitespace
        // counts.
        if (content.length() < 10) {
            view.sendEmailFailed(getString(R.string.wellevex_send_email_content_less_10));
            return;
        }
        if (content.length() > 1000) {
            view.sendEmailFailed(getString(R.string.wellevex_send_email_content_overflow));
            return;
        }
        String email = view.getEmail();
        if (!TextCheckUtils.isEmail(email)) {
            view.sendEmailFailed(getString(R.string.wellevex_input_error_email_illegal));
            return;
        }

        view.showLoading("");
        repository.submitContact(email, content, new ResultCallback() {
            @Override
            public void onSuccess(Bundle data) {
                // Returns once detachView has run, so a reply arriving after the screen closes
                // changes nothing.
                if (view == null) {
                    return;
                }
                view.hideLoading();
                view.sendEmailSuccess();
            }

            @Override
            public void onFailure(String msg) {
                if (view == null) {
                    return;
                }
                view.hideLoading();
                view.sendEmailFailed(msg);
            }
        });
    }

    public void detachView() {
        this.view = null;
    }

    /**
     * Every message is resolved through the shared StringResolver singleton.
     */
    private String getString(int id) {
        return StringResolver.getInstance().getString(id);
    }
}
