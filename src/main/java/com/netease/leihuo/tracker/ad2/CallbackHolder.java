/*
 * Holds one process-wide TrackerCallback in a public static field; the private accessors can only
 * be reached from inside this class.
 */
package com.netease.leihuo.tracker.ad2;

import com.netease.leihuo.tracker.TrackerCallback;

public final class CallbackHolder {
    
    public static TrackerCallback callback;
    
    private static TrackerCallback getCallback(){
        return callback;
    }
    
    private static void setCallback(TrackerCallback callback){
        CallbackHolder.callback=callback;
    }

}
