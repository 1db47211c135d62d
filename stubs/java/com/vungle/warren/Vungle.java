// Stand-in for the Vungle SDK 6.x (com.vungle:publisher-sdk-android, not served here):
// only the consent values the SDK uses.
package com.vungle.warren;

public final class Vungle {

    private Vungle() {
    }

    public enum Consent {
        OPTED_IN,
        OPTED_OUT
    }
}
