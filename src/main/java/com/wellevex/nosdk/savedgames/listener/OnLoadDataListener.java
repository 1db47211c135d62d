/*
 * Delivers loaded saved data as a string, or a failure status and message.
 */
package com.wellevex.nosdk.savedgames.listener;

public interface  OnLoadDataListener {

    void onLoaded(String data);

    void onFailure(int status, String message);
}
