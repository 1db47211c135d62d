// Stand-in for Google Play Games services v1 (play-services-games, not served): PlayersClient. The player is
// the signed-in account's profile: its name and photo.
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    private final GoogleSignInAccount account;

    PlayersClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<Player> getCurrentPlayer() {
        final String name = account.getDisplayName();
        final String icon = account.getPhotoUrl() == null ? null : account.getPhotoUrl().toString();
        return Tasks.<Player>forResult(new Player() {
            @Override
            public String getDisplayName() {
                return name;
            }

            @Override
            public String getIconImageUrl() {
                return icon;
            }
        });
    }
}
