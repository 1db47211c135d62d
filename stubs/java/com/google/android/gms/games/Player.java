// Stand-in for Google Play Games services v1 (play-services-games, not served): Player.
package com.google.android.gms.games;

public interface Player {
    String getDisplayName();

    String getIconImageUrl();
}
