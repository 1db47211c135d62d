/*
 * Three static bits, packed into one int, record whether the impression, request-success and
 * complete events have been marked for the current showing. reset clears all three, each setter
 * turns on one bit, and each getter tests one, so a caller can send each event once until the next
 * reset.
 */
package com.netease.leihuo.tracker.ad;

public final class OncePerShowFlags {
    private static final int VALUE_NONE = 0;

    private static final int FLAG_IMPRESSION = 1;
    private static final int FLAG_REQUEST_SUCCESS = 16;
    private static final int FLAG_COMPLETE = 256;

    private static final int MASK_IMPRESSION = 1;
    private static final int MASK_REQUEST_SUCCESS = 16;
    private static final int MASK_COMPLETE = 256;

    private static int flags;

    public static void reset() {
        applyFlags(MASK_IMPRESSION, VALUE_NONE);
        applyFlags(MASK_REQUEST_SUCCESS, VALUE_NONE);
        applyFlags(MASK_COMPLETE, VALUE_NONE);
    }

    // Replaces the bits selected by mask with the matching bits of value.
    private static void applyFlags(int mask, int value) {
        // mask ^ -1 is ~mask; with flags 16, applyFlags(1, 1) gives (1 & 1) | (16 & ~1) = 17,
        // keeping the request-success bit.
        flags = (mask & value) | (flags & (mask ^ -1));
    }

    public static void setImpressionSent() {
        applyFlags(MASK_IMPRESSION, FLAG_IMPRESSION);
    }

    public static boolean isImpressionSent() {
        return (flags & MASK_IMPRESSION) == FLAG_IMPRESSION;
    }

    public static void setCompleteSent() {
        applyFlags(MASK_COMPLETE, FLAG_COMPLETE);
    }

    public static boolean isCompleteSent() {
        return (flags & MASK_COMPLETE) == FLAG_COMPLETE;
    }

    public static void setRequestSuccessSent() {
        applyFlags(MASK_REQUEST_SUCCESS, FLAG_REQUEST_SUCCESS);
    }

    public static boolean isRequestSuccessSent() {
        return (flags & MASK_REQUEST_SUCCESS) == FLAG_REQUEST_SUCCESS;
    }
}
