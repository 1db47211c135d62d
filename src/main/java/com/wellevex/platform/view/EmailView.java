/*
 * Screen contract for sending an email: it supplies the content and address and hears the result.
 */
package com.wellevex.platform.view;

public interface EmailView extends BaseView {

    String getContent();

    String getEmail();

    void sendEmailSuccess();

    void sendEmailFailed(String message);
}
