package com.netease.leihuo.tracker.ad;

public final class PrivacyFlags {
    private static final int VALUE_NONE = 0;

    /**
     * Each flag is a separate bit (1, 16, 256), so setting one leaves the others unchanged.
     */
    private static final int FLAG_ADULT = 1;
    private static final int FLAG_MID = 16;
    private static final int FLAG_HIGH = 256;

    private static final int MASK_ADULT = 1;
    private static final int MASK_MID = 16;
    private static final int MASK_HIGH = 256;

    private static int flags;

    public static void reset() {
        applyFlags(MASK_ADULT, VALUE_NONE);
        applyFlags(MASK_MID, VALUE_NONE);
        applyFlags(MASK_HIGH, VALUE_NONE);
    }

    // Replaces the bits selected by mask with the matching bits of value.
    private static void applyFlags(int mask, int value) {
        // mask ^ -1 is the bitwise complement of mask. Example: flags 273 (256+16+1) with mask 16
        // and value 0 gives 0 | (273 & ~16) = 257.
        flags = (mask & value) | (flags & (mask ^ -1));
    }

    public static void setAdult() {
        applyFlags(MASK_ADULT, FLAG_ADULT);
    }

    public static boolean isAdult() {
        return (flags & MASK_ADULT) == FLAG_ADULT;
    }

    public static void setFlagHigh() {
        applyFlags(MASK_HIGH, FLAG_HIGH);
    }

    public static boolean isFlagHigh() {
        return (flags & MASK_HIGH) == FLAG_HIGH;
    }

    public static void setFlagMid() {
        applyFlags(MASK_MID, FLAG_MID);
    }

    public static boolean isFlagMid() {
        return (flags & MASK_MID) == FLAG_MID;
    }
}
