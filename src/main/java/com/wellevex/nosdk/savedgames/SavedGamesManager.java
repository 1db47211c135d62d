/*
 * Stores and reads one game save slot in Google Play Games cloud snapshots. saveData and loadData
 * first check that Google login is enabled. They then sign in once through initSnapshots, which
 * reuses a still-valid account that holds both the games and app-folder scopes, or else runs a
 * login through a hidden delegate fragment. The resulting SnapshotsClient and the signedIn flag
 * are kept for later calls. Both paths open the same fixed snapshot through openSnapshot: a load
 * reads it and discards it, while a save writes it and commits it. Conflicts are either resolved
 * automatically by recency or, when a conflict listener is set, reported to it so the caller can
 * finish them with resolveConflict.
 */
package com.wellevex.nosdk.savedgames;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.wellevex.common.tool.DelegateFragment;
import com.wellevex.common.utils.LogUtils;
import com.wellevex.nosdk.bean.GameConfig;
import com.wellevex.nosdk.channel.ChannelType;
import com.wellevex.nosdk.channel.login.ChannelLogin;
import com.wellevex.nosdk.channel.login.impl.GoogleLogin;
import com.wellevex.nosdk.savedgames.listener.OnConflictListener;
import com.wellevex.nosdk.savedgames.listener.OnHandleConflictListener;
import com.wellevex.nosdk.savedgames.listener.OnLoadDataListener;
import com.wellevex.nosdk.savedgames.listener.OnSaveDataListener;
import com.wellevex.nosdk.callback.SDK_CALLBACK_CODES;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

/**
 * 谷歌云存档管理类
 */
public class SavedGamesManager {

    /**
     * Must be set before saveData or loadData, because the sign-in lookup, the login fragment and
     * the snapshots client all use it.
     */
    private Activity activity;
    /**
     * Created on the first login that needs the interactive flow, then reused afterwards together
     * with its delegate fragment.
     */
    private GoogleLogin googleLogin;
    /**
     * Set to true after the first successful sign-in and not reset in this class, so later calls
     * skip sign-in and reuse snapshotsClient.
     */
    private boolean signedIn;
    private boolean googleLoginEnabled;
    /**
     * Null until initSnapshots succeeds; while it is null, resolveConflict does nothing.
     */
    private SnapshotsClient snapshotsClient;
    /**
     * Whether this is set also chooses the conflict policy in openSnapshot: manual when set,
     * most-recently-modified when null.
     */
    private OnConflictListener conflictListener;
    /**
     * One fixed slot: every save overwrites this snapshot and every load reads it, and opening
     * creates it empty if it does not exist yet.
     */
    private String snapshotName = "snapshot-temp";

    public SavedGamesManager() {
        // Read once here, so a config change after construction does not affect this instance.
        googleLoginEnabled = GameConfig.getInstance().isGoogleLoginEnabled();
    }

    /**
     * 设置上下文
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /*
     * 设置存档冲突监听
     * 存档冲突需要用户手动处理时，传入此监听
     * */
    public void setConflictListener(OnConflictListener conflictListener) {
        this.conflictListener = conflictListener;
    }

    /**
     * 使用谷歌云存档，保存数据
     */
    public void saveData(final byte[] data, final String description, final OnSaveDataListener listener) {
        // Checked before any sign-in attempt; the listener is called without a null check, so it
        // must not be null.
        if (!googleLoginEnabled) {
            LogUtils.e("没有开启google登录，无法使用谷歌云存服务");
            listener.onFailure(SDK_CALLBACK_CODES.DISABLE_GOOGLE_LOGIN,"没有开启google登录，无法使用谷歌云存服务");
            return;
        }
        if (!signedIn) {
            // Sign-in is asynchronous, so the write starts only from its success callback; a
            // failed login reports LOGIN_FAIL and never opens the snapshot.
            initSnapshots(new SignInCallback() {
                public void onSuccess() {
                    signedIn = true;
                    writeSnapshot(data, description, listener);
                }
                public void onFailure(String message) {
                    listener.onFailure(SDK_CALLBACK_CODES.LOGIN_FAIL, message);
                }
            });
        } else {
            writeSnapshot(data, description, listener);
        }
    }

    /**
     * 使用谷歌云存档，读取指定数据
     */
    public void loadData(final OnLoadDataListener listener) {
        // Same gate and sign-in sequence as saveData, ending in a read instead of a write.
        if (!googleLoginEnabled) {
            LogUtils.e("没有开启google登录，无法使用谷歌云存服务");
            listener.onFailure(SDK_CALLBACK_CODES.DISABLE_GOOGLE_LOGIN,"没有开启google登录，无法使用谷歌云存服务");
            return;
        }
        if (!signedIn) {
            initSnapshots(new SignInCallback() {
                public void onSuccess() {
                    signedIn = true;
                    loadSnapshotData(listener);
                }
                public void onFailure(String message) {
                    listener.onFailure(SDK_CALLBACK_CODES.LOGIN_FAIL, message);
                }
            });
        } else {
            loadSnapshotData(listener);
        }
    }

    /**
     * 初始化Google的Snapshot，如果没有登录，则进行登录
     */
    private void initSnapshots(final SignInCallback callback) {
        LogUtils.d("初始化SavedGames");
        // May be null when no one has signed in on this device.
        final GoogleSignInAccount currentAccount = GoogleSignIn.getLastSignedInAccount(activity);
        //只有这两个scope且没有超时，才直接使用，否则调用google登录
        boolean requireGoogleSignIn = !(currentAccount != null && !currentAccount.isExpired() &&
                currentAccount.getGrantedScopes().contains(Games.SCOPE_GAMES_LITE) &&
                currentAccount.getGrantedScopes().contains(Drive.SCOPE_APPFOLDER));
        // Example: an unexpired account holding only the games scope still goes through login,
        // because the app-folder scope is also required.
        if (requireGoogleSignIn) {
            LogUtils.d("云存档需要调用google登录");
            requestGoogleSignIn(new ChannelLogin.LoginCallback() {
                @Override
                public void onSuccess(ChannelType channelType, Map<String, Object> map) {
                    // The login callback carries no account, so the account is read back from
                    // GoogleSignIn; a null result there is treated as a failed login.
                    GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
                    if (account != null) {
                        snapshotsClient = Games.getSnapshotsClient(activity, account);
                        callback.onSuccess();
                    } else {
                        callback.onFailure("Google Login failed.");
                    }
                }

                @Override
                public void onFailure(ChannelType channelType, int code, String msg) {
                    callback.onFailure("Google Login failed.");
                }
            });
        } else {
            LogUtils.d("云存档不需要调用google登录");
            // currentAccount is non-null here, since requireGoogleSignIn is false only when every
            // check on it passed.
            snapshotsClient = Games.getSnapshotsClient(activity, currentAccount);
            callback.onSuccess();
        }
    }

    /**
     * 请求google登录
     */
    private void requestGoogleSignIn(ChannelLogin.LoginCallback callback) {
        // The fragment and GoogleLogin are built only once; later logins reuse them.
        if (googleLogin == null) {
            DelegateFragment delegateFragment = new DelegateFragment();
            // Activity results for the login intent arrive at this fragment and are passed on to
            // GoogleLogin, which needs them to finish the sign-in.
            delegateFragment.setOnActivityResultListener(new DelegateFragment.OnActivityResultListener() {
                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                    if (googleLogin != null) {
                        googleLogin.onActivityResult(requestCode, resultCode, data);
                    }
                }
            });
            FragmentManager fragmentManager = activity.getFragmentManager();
            // executePendingTransactions attaches the fragment right away, before GoogleLogin uses
            // it to start the login; commitAllowingStateLoss lets this run even after the activity
            // state has been saved.
            fragmentManager.beginTransaction().add(delegateFragment, "SavedGamesDelegate").commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
            googleLogin = new GoogleLogin(delegateFragment);
        }
        googleLogin.login(callback);
    }

    /**
     * Opens the fixed snapshot and reports either onSnapshotOpened or onFailure, then onComplete
     * once the task finishes either way.
     */
    private void openSnapshot(final SnapshotCallback callback) {
        //冲突处理策略，默认手动处理
        int conflictPolicy = SnapshotsClient.RESOLUTION_POLICY_MANUAL;
        //如果没有冲突处理监听，设置为最近更新策略
        if (conflictListener == null) {
            // With this policy the Games client resolves conflicts itself by keeping the newer
            // copy.
            conflictPolicy = SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED;
        }
        //打开Snapshot，不存在时创建
        snapshotsClient.open(snapshotName, true, conflictPolicy)
                .addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                    @Override
                    public void onSuccess(SnapshotsClient.DataOrConflict<Snapshot> snapshotDataOrConflict) {
                        notifyOpened(snapshotDataOrConflict);
                    }

                    private void notifyOpened(final SnapshotsClient.DataOrConflict<Snapshot> snapshotDataOrConflict) {
                        callback.onSnapshotOpened(snapshotDataOrConflict);
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // The exception message is passed on as it is and may be null.
                callback.onFailure(e.getMessage());
            }
        }).addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
            @Override
            public void onComplete(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                callback.onComplete();
            }
        });
    }

    private void loadSnapshotData(final OnLoadDataListener listener) {
        // Without a listener the result would have nowhere to go, so the read is skipped entirely.
        if (listener == null) {
            LogUtils.e("OnLoadDataListener must be not null.");
            return;
        }
        openSnapshot(new SnapshotCallback() {
            @Override
            public void onSnapshotOpened(SnapshotsClient.DataOrConflict<Snapshot> dataOrConflict) {
                if (dataOrConflict.isConflict()) {//存档有冲突
                    LogUtils.e("open snapshot exist conflict.");
                    logConflict(dataOrConflict);
                    // The load listener gets the failure first; the conflict listener then
                    // receives the conflict id and both versions, so it can pick one and call
                    // resolveConflict.
                    listener.onFailure(SDK_CALLBACK_CODES.SAVE_GAMES_EXIST_CONFLICT, "open snapshot exist conflict.");

                    if (conflictListener != null) {
                        SnapshotsClient.SnapshotConflict snapshotConflict = dataOrConflict.getConflict();
                        if (snapshotConflict != null) {
                            conflictListener.onConflict(snapshotConflict.getConflictId(), snapshotConflict.getSnapshot(), snapshotConflict.getConflictingSnapshot());
                        }
                    }
                } else {
                    LogUtils.d("open snapshot success");

                    try {
                        if (dataOrConflict.getData() != null && dataOrConflict.getData().getSnapshotContents() != null) {
                            // readFully returns the whole stored payload; a snapshot just created
                            // by open holds no bytes and yields an empty string below.
                            byte[] bytes = dataOrConflict.getData().getSnapshotContents().readFully();
                            String result = "";
                            if (bytes != null && bytes.length > 0) {
                                // Decoded with the platform default charset, so saves must be
                                // written as bytes in the same encoding to round-trip.
                                result = new String(bytes);
                            }
                            listener.onLoaded(result);
                        } else {
                            listener.onLoaded("");//如果是第一次运行，返回为空
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        listener.onFailure(SDK_CALLBACK_CODES.SAVE_GAMES_READ_DATA_FAIL, "load data error.");
                    } finally {
                        // Only read, so the opened snapshot is discarded rather than committed.
                        if (dataOrConflict.getData() != null) {
                            // Runs on both the success path and the IOException path, releasing
                            // the opened snapshot either way.
                            snapshotsClient.discardAndClose(dataOrConflict.getData());
                        }
                    }
                }
            }

            @Override
            public void onFailure(String message) {
                listener.onFailure(SDK_CALLBACK_CODES.SAVE_GAMES_OPEN_SNAPSHOT_FAIL, message);
            }

            // Nothing to do here; results were already delivered by the other two callbacks.
            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Saves use the same open and conflict handling as loadSnapshotData; only an open without a
     * conflict leads to a commit.
     */
    private void writeSnapshot(final byte[] data, final String description, final OnSaveDataListener listener) {
        openSnapshot(new SnapshotCallback() {
            @Override
            public void onSnapshotOpened(SnapshotsClient.DataOrConflict<Snapshot> dataOrConflict) {
                if (dataOrConflict.isConflict()) {
                    LogUtils.e("open snapshot exist conflict");
                    logConflict(dataOrConflict);

                    listener.onFailure(SDK_CALLBACK_CODES.SAVE_GAMES_EXIST_CONFLICT, "open snapshot exist conflict.");

                    if (conflictListener != null) {
                        SnapshotsClient.SnapshotConflict snapshotConflict = dataOrConflict.getConflict();
                        if (snapshotConflict != null) {
                            conflictListener.onConflict(snapshotConflict.getConflictId(), snapshotConflict.getSnapshot(), snapshotConflict.getConflictingSnapshot());
                        }
                    }
                } else {
                    LogUtils.d("open snapshot success");
                    if (dataOrConflict.getData() != null) {
                        // commitAndClose closes the snapshot, so it must not be touched after
                        // this; the listener then hears success or SAVE_GAMES_WRITE_DATA_FAIL from
                        // the commit task.
                        commitSnapshot(dataOrConflict.getData(), data, description).addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
                            @Override
                            public void onComplete(@NonNull Task<SnapshotMetadata> task) {
                                if (task.isSuccessful()) {
                                    listener.onSuccess();
                                } else {
                                    LogUtils.e("write data failed. ", task.getException());
                                    listener.onFailure(SDK_CALLBACK_CODES.SAVE_GAMES_WRITE_DATA_FAIL, "write data failure.");
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(String message) {
                listener.onFailure(SDK_CALLBACK_CODES.SAVE_GAMES_OPEN_SNAPSHOT_FAIL, message);
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * 写入数据并提交Snapshot
     */
    private Task<SnapshotMetadata> commitSnapshot(Snapshot snapshot, byte[] cloudData, String description) {
        // Set the data payload for the snapshot.
        snapshot.getSnapshotContents().writeBytes(cloudData);

        // Create the change operation
        SnapshotMetadataChange.Builder builder = new SnapshotMetadataChange.Builder()
                .setDescription(description);

        // Only the description is changed; metadata fields not set on the builder are left
        // unchanged.
        SnapshotMetadataChange metadataChange = builder.build();

        // Commit the operation
        return snapshotsClient.commitAndClose(snapshot, metadataChange);
    }

    //存在冲突，输出冲突信息
    private void logConflict(SnapshotsClient.DataOrConflict<Snapshot> snapshotDataOrConflict) {
        LogUtils.e("handle conflict");
        // Reading the contents can throw; any exception is printed and swallowed, so logging never
        // interrupts the conflict report that follows.
        try {
            SnapshotsClient.SnapshotConflict conflict = snapshotDataOrConflict.getConflict();
            if (conflict != null) {
                LogUtils.d("conflict id = " + conflict.getConflictId());
                if (conflict.getSnapshot() != null && conflict.getSnapshot().getSnapshotContents() != null) {
                    // Logs the full save payload of each version, decoded with the default
                    // charset.
                    LogUtils.d("conflict snapshot is not null, data = " + new String(conflict.getSnapshot().getSnapshotContents().readFully()));
                    LogUtils.d(describeMetadata(conflict.getSnapshot().getMetadata()));
                }
                if (conflict.getConflictingSnapshot() != null && conflict.getConflictingSnapshot().getSnapshotContents() != null) {
                    LogUtils.d("conflictingSnapshot is not null, data = " + new String(conflict.getConflictingSnapshot().getSnapshotContents().readFully()));
                    LogUtils.d(describeMetadata(conflict.getConflictingSnapshot().getMetadata()));
                }

                if (conflict.getResolutionSnapshotContents() != null) {
                    LogUtils.d("ResolutionSnapshotContents = " + new String(conflict.getResolutionSnapshotContents().readFully()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Public so an OnConflictListener implementation can finish a manual conflict using the id it
     * received and the snapshot it chose. If no sign-in has succeeded yet, snapshotsClient is null
     * and neither listener method is called.
     */
    public void resolveConflict(String conflictId, Snapshot resolved, final OnHandleConflictListener listener) {
        if (snapshotsClient != null) {
            snapshotsClient.resolveConflict(conflictId, resolved).addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                @Override
                public void onComplete(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                    if (task.isSuccessful()) {
                        LogUtils.d("handleConflict success");
                        listener.onSuccess();
                    } else {
                        LogUtils.e("handleConflict failure");
                        listener.onFailure("handleConflict failure");
                    }
                }
            });
        }
    }

    /**
     * The timestamp is in milliseconds since the epoch and is shown through Date.toString in the
     * device's default time zone.
     */
    private String describeMetadata(SnapshotMetadata metadata) {
        return "SnapshotMetadata: id = " + metadata.getSnapshotId()
                + ", deviceName = " + metadata.getDeviceName()
                + ", desc = " + metadata.getDescription()
                + ", title = " + metadata.getTitle()
                + ", uniqueName = " + metadata.getUniqueName()
                + ", time = " + new Date(metadata.getLastModifiedTimestamp());
    }
}
