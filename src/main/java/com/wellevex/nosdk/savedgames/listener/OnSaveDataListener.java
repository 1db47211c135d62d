/*
 * Signals a finished save, or a failure with its status and message.
 */
package com.wellevex.nosdk.savedgames.listener;

public interface  OnSaveDataListener {

    void onSuccess();

    void onFailure(int status, String message);
}
