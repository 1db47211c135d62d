/*
 * Reports whether handling a saved-game conflict succeeded, or why it failed.
 */
package com.wellevex.nosdk.savedgames.listener;

public interface  OnHandleConflictListener {

    void onSuccess();

    void onFailure(String message);
}
