/*
 * Robolectric tests of saving and loading game data through Google Play Games snapshots. The sdk
 * signs in with Google when needed, either through the faked sign-in screen or with an account
 * kept beforehand, and reports each outcome to the listeners in order. next(n) waits until n
 * events exist and returns the n-th one, so each test counts events across all of its calls and
 * both listeners.
 */
package com.wellevex.nosdk.savedgames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.wellevex.nosdk.bean.GameConfig;
import com.wellevex.nosdk.personalcenter.ChannelScreens;
import com.wellevex.nosdk.savedgames.listener.OnHandleConflictListener;
import com.wellevex.nosdk.savedgames.listener.OnLoadDataListener;
import com.wellevex.nosdk.savedgames.listener.OnSaveDataListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SavedGamesTest extends ChannelScreens {
    /** What the listeners reported, in order: "saved", "handled", the loaded text or the failure code. */
    private final List<Object> events = new ArrayList<>();
    /**
     * The conflict listener adds the snapshot id and then the conflicting snapshot; both are
     * passed back to handleGamesDataConflict.
     */
    private final List<Object> conflict = new ArrayList<>();

    private final OnSaveDataListener saved = new OnSaveDataListener() {
        @Override
        public void onSuccess() {
            events.add("saved");
        }

        @Override
        public void onFailure(int status, String message) {
            events.add(status);
        }
    };

    private final OnLoadDataListener loaded = new OnLoadDataListener() {
        @Override
        public void onLoaded(String data) {
            events.add(data);
        }

        @Override
        public void onFailure(int status, String message) {
            events.add(status);
        }
    };

    /**
     * The count is 1-based: next(3) waits for at least three events and returns events.get(2).
     */
    private Object next(int count) {
        await(() -> events.size() >= count);
        return events.get(count - 1);
    }

    @Test
    public void savedDataLoadsBackAndAConflictIsResolvedByTheGame() throws Exception {
        initSdk();
        sdk.saveGamesData("level 3", saved);
        // The first save has no Google account yet, so it opens the sign-in screen. The account
        // kept from it serves every later call.
        googleScreenReturns("gs" + System.nanoTime());
        assertEquals("saved", next(1));
        sdk.loadGamesData(loaded);
        assertEquals("level 3", next(2));

        sdk.setSavedGamesDataConflictListener((id, snapshot, conflicting) -> {
            conflict.add(id);
            conflict.add(conflicting);
        });
        // two devices write from the same copy: the second commit clashes with the first
        sdk.saveGamesData("from phone", saved);
        sdk.saveGamesData("from tablet", saved);
        // Events 3 and 4 belong to the two saves. Only the fourth is checked, and the clash shows
        // up on the next load.
        assertEquals("saved", next(4));
        sdk.loadGamesData(loaded);
        // The load fails with 10016, and the conflict listener then receives the clashing copy,
        // which holds the tablet's text.
        assertEquals(10016, next(5));
        await(() -> !conflict.isEmpty());
        assertEquals("from tablet", new String(((Snapshot) conflict.get(1)).getSnapshotContents().readFully()));
        sdk.handleGamesDataConflict((String) conflict.get(0), (Snapshot) conflict.get(1), new OnHandleConflictListener() {
            @Override
            public void onSuccess() {
                events.add("handled");
            }

            @Override
            public void onFailure(String message) {
                events.add(message);
            }
        });
        // Resolving with the conflicting snapshot succeeds as event 6, and the next load returns
        // the tablet's data.
        assertEquals("handled", next(6));
        sdk.loadGamesData(loaded);
        assertEquals("from tablet", next(7));
    }

    @Test
    public void googleLoginTurnedOffGives10013() throws Exception {
        // as EnableGoogleLogin=false in the game's omnisdk_config
        Field enabled = GameConfig.class.getDeclaredField("googleLoginEnabled");
        enabled.setAccessible(true);
        // Clears the private flag on the singleton by reflection before initSdk. Both the save and
        // the load then fail with 10013.
        enabled.set(GameConfig.getInstance(), false);
        initSdk();
        sdk.saveGamesData("level 3", saved);
        sdk.loadGamesData(loaded);
        assertEquals(10013, next(1));
        assertEquals(10013, next(2));
    }

    @Test
    public void cancelledSignInGives10005() throws Exception {
        initSdk();
        sdk.loadGamesData(loaded);
        // A null id backs out of Google's screen, so the load fails with 10005.
        googleScreenReturns(null);
        assertEquals(10005, next(1));
    }

    @Test
    public void aKeptAccountWithBothScopesNeedsNoSignIn() throws Exception {
        // The account is kept with both scopes before init, so the load goes straight to the
        // snapshot. The empty data comes back as an empty string, and no screen is started for a
        // result.
        googleSignedIn("gk" + System.nanoTime());
        initSdk();
        sdk.loadGamesData(loaded);
        assertEquals("", next(1));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void aLoadClosesTheSnapshotItRead() throws Exception {
        googleSignedIn("gc" + System.nanoTime());
        initSdk();
        sdk.loadGamesData(loaded);
        assertEquals("", next(1));
        // After the load, testOpenSnapshots must report zero snapshots still open for the app.
        assertEquals(0, SnapshotsClient.testOpenSnapshots(app));
    }
}
