/*
 * Keeps a key-value store in a local JSON object and syncs it with a Google Play Games saved-game
 * snapshot named after the signed-in player. The typed getters and setters read and write the
 * local object and mark it dirty. syncronize signs in if needed, opens the snapshot, merges server
 * values into the local object, then commits the local object back (contents only when dirty)
 * along with the accumulated played time. Each sync ends in onSyncronizeFinished, which notifies
 * the waiting listeners and, after the first sync, starts a thread that repeats the sync every
 * syncInterval. The local store exists only after the first open, so getters and setters need a
 * sync to have opened first.
 */
package com.priterex.android.essentialkit.features.cloudservices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.priterex.android.essentialkit.common.ByteBuffer;
import com.priterex.android.essentialkit.common.ConnectorFragment;
import com.priterex.android.essentialkit.common.interfaces.IFeature;
import com.priterex.android.essentialkit.common.interfaces.IFragmentResultListener;
import com.priterex.android.essentialkit.features.socialauth.GoogleAuth;
import com.priterex.android.essentialkit.features.socialauth.IAuthenticationListener;
import com.priterex.android.essentialkit.utilities.ApplicationUtil;
import com.priterex.android.essentialkit.utilities.Logger;
import com.priterex.android.essentialkit.utilities.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudServices implements IFeature {

    private final String snapshotPrefixName = "cpnp-snapshot";
	private final String TAG = "CloudServices";
	/**
	 * Stamped into the local store on every commit that writes contents.
	 */
	private final int CLOUD_SERVICES_VERSION_CODE = 2;

	/**
	 * Milliseconds between automatic syncs: 30,000 by default, changed by setSyncInterval.
	 */
	private long syncInterval = 30 * 1000;
	private Context context;
	/**
	 * Snapshot opened by the current sync and not yet committed; closeSnapshot clears it as soon
	 * as the commit is issued.
	 */
	private Snapshot currentOpenedSnapshot = null;
	/**
	 * Start of the played-time session: set at construction and after each successful commit, so
	 * each commit adds the time since the last one.
	 */
	private long lastSyncTimestamp = 0;
	/**
	 * Created empty on the first open or on a player change, then merged with server values; every
	 * getter and setter acts on its data.
	 */
	private	DataSnapshot localSnapshot = null;
    /**
     * Callers waiting for the running sync; all of them are notified and cleared together when it
     * finishes.
     */
    List<ICloudServices.ISyncronizeListener> syncronizeListeners;
    /**
     * End time of the last sync, successful or not; the poll thread measures syncInterval from it.
     */
    long lastSyncronizeTimestamp;
	/**
	 * Prevents overlapping syncs; set in syncronize and cleared in onSyncronizeFinished.
	 */
	boolean isSyncronizing;
    private ICloudServices.IOnUserChangedListener userChangedListener;
    /**
     * Player id seen by the last open; a different id on the next open resets the local store.
     */
    private String previousAccountId = null;
	/**
	 * Reason handed to the external data changed listener; reset to ServerSync at the start of
	 * each open.
	 */
	ExternalChangeReason changeReason;
    private ICloudServices.IExternalDataChangedListener externalDataChangedListener;
    /**
     * Poll thread, started at most once.
     */
    Thread syncronizeCaller;
    /**
     * Set by the setters and removals and cleared only after a successful commit; while false, a
     * commit updates only the played time.
     */
    boolean isLocalSnapshotDirty;

    public CloudServices(Context context) {
		syncronizeListeners = new ArrayList<>();
        this.context = context;
        // The played time of the first commit counts from construction.
        lastSyncTimestamp = System.currentTimeMillis();
    }

    /**
     * Calls back at once when already signed in; otherwise runs the sign-in on the UI thread, so
     * the context must be an Activity, and reports its result through the listener. A null
     * listener is allowed.
     */
    private void initialise(final ICloudServices.IInitialiseListener listener) {
        Logger.debug("Connecting...");

		final GoogleAuth googleAuth = GoogleAuth.getInstance(this.context);
		if (!googleAuth.isSignedIn()) {
			((Activity)this.context).runOnUiThread(() -> {
				googleAuth.Authenticate(new IAuthenticationListener() {
					@Override
					public void onSuccess(Player player) {
						if(listener != null)
							listener.onSuccess();
					}

					@Override
					public void onFailure(String error) {
						if(listener != null)
							listener.onFailed(error);
					}
				}, false);
			});

		} else {
			if(listener != null)
				listener.onSuccess();
		}
    }

    public void setUserChangedListener(ICloudServices.IOnUserChangedListener listener) {
        this.userChangedListener = listener;
    }

    public void setExternalDataChangedListener(ICloudServices.IExternalDataChangedListener listener) {
        this.externalDataChangedListener = listener;
    }

    /**
     * A missing or non-boolean value reads as false.
     */
    public boolean getBool(String key) {
		Logger.debug("Get bool : " + localSnapshot.data.optBoolean(key, false));
        return localSnapshot.data.optBoolean(key, false);
    }

    /**
     * A missing key reads as 0.
     */
    public long getLong(String key) {
        return localSnapshot.data.optLong(key);
    }

    /**
     * A missing key reads as NaN.
     */
    public double getDouble(String key) {
        return localSnapshot.data.optDouble(key);
    }

    /**
     * A missing key reads as an empty string.
     */
    public String getString(String key) {
        return localSnapshot.data.optString(key);
    }

    /**
     * Turns the stored string back into bytes with StringUtil.CHAR_SET, the charset setByteArray
     * used to store them.
     */
    public ByteBuffer getByteArray(String key) {
        String value = getString(key);
        if(value == null) {
            return new ByteBuffer(null);
        }
        byte[] data = value.getBytes(StringUtil.CHAR_SET);
        return new ByteBuffer(data);
    }

    /**
     * Each setter overwrites the key in the local store and marks it dirty; the change reaches the
     * server only at the next sync's commit.
     */
    public void setBool(String key, boolean value) {
		try {
			Logger.debug("Set bool : " + value);
			localSnapshot.data.put(key, value);
            isLocalSnapshotDirty = true;
        } catch (JSONException e) {
			e.printStackTrace();
		}
    }

    public void setLong(String key, long value) {
		try {
			localSnapshot.data.put(key, value);
            isLocalSnapshotDirty = true;
        } catch (JSONException e) {
			e.printStackTrace();
		}
    }

    /**
     * org.json rejects NaN and infinite values with a JSONException, which is printed and leaves
     * the key and the dirty flag unchanged.
     */
    public void setDouble(String key, double value) {
		try {
			localSnapshot.data.put(key, value);
            isLocalSnapshotDirty = true;
        } catch (JSONException e) {
			e.printStackTrace();
		}
    }

    public void setString(String key, String value) {
		try {
			localSnapshot.data.put(key, value);
            isLocalSnapshotDirty = true;
        } catch (JSONException e) {
			e.printStackTrace();
		}
    }

    /**
     * Bytes are kept as a string decoded with StringUtil.CHAR_SET; getByteArray reverses this.
     */
    public void setByteArray(String key, ByteBuffer data) {
		String value =  new String(data.getBytes(), StringUtil.CHAR_SET);
		try {
			localSnapshot.data.put(key, value);
            isLocalSnapshotDirty = true;
        } catch (JSONException e) {
			e.printStackTrace();
		}
    }

    /**
     * Removing a missing key is no error, and the store is still marked dirty.
     */
    public void removeKey(String key) {
		localSnapshot.data.remove(key);
        isLocalSnapshotDirty = true;
	}

    public void removeAllKeys() {
		// Copy the keys first, removing while iterating the live key set fails
		List<String> keyList = new ArrayList<>();
		Iterator<String> itr = localSnapshot.data.keys();
		while(itr.hasNext())
			keyList.add(itr.next());
		// The meta keys stay, or the next sync would take the removed keys back from the server
		DataSnapshot.removeMetaKeys(keyList);
		for (String key : keyList)
			removeKey(key);
        isLocalSnapshotDirty = true;
    }

    /**
     * Returns the whole local store as JSON text, meta keys included.
     */
    public String getSnapshot() {
        return localSnapshot.data.toString();
    }

    /**
     * Converts seconds to milliseconds with truncation: 2.5 gives 2500 and 0.0015 gives 1. The
     * poll thread uses the new value at its next check or sleep.
     */
    public void setSyncInterval(float timeInterval) {
        syncInterval = (long) (timeInterval * 1000);
    }

  	/**
  	 * Runs one sync: open (sign in, read, merge), then close (commit), then onSyncronizeFinished.
  	 * A listener passed while a sync is running is queued and told the result of that sync rather
  	 * than starting another.
  	 */
  	public void syncronize(final ICloudServices.ISyncronizeListener listener) {

		if (listener != null) {
			syncronizeListeners.add(listener);
		}

		if(isSyncronizing) {
			Logger.debug("Scynronize is already progresss...");
			return;
		}

		isSyncronizing = true;
		Logger.debug("Started syncronizing...");
		openSnapshot(new ICloudServices.IOpenSnapshotListener() {
    		@Override
			public void onSuccess() {
				// close the snapshot
				closeSnapshot(System.currentTimeMillis() - lastSyncTimestamp, new ICloudServices.ICloseSnapshotListener() {
                    @Override
                    public void onSuccess() {
                        onSyncronizeFinished(null);
                    }

                    @Override
                    public void onFailure(String error) {
                        onSyncronizeFinished(StringUtil.isNullOrEmpty(error) ? "Syncronize failed" : error);
                    }
                });
			}

			@Override
			public void onFailure(String error) {
				// A null or empty error would read as success
				onSyncronizeFinished(StringUtil.isNullOrEmpty(error) ? "Syncronize failed" : error);
			}} );
    }

    /**
     * Called with null or an empty string for success, or with an error message for failure.
     */
    public void onSyncronizeFinished(String error) {

		// The list and the flag are cleared before the listeners are notified, so a listener can
		// start the next sync.
		List<ICloudServices.ISyncronizeListener> listeners = new ArrayList<>(syncronizeListeners);
		syncronizeListeners.clear();
		isSyncronizing = false;
        lastSyncronizeTimestamp = System.currentTimeMillis();
		for (ICloudServices.ISyncronizeListener listener :
				listeners) {
			if(StringUtil.isNullOrEmpty(error)) {
				listener.onSuccess();
			} else {
				listener.onFailure(error);
			}
		}

		Logger.debug("Finished syncronizing...");

		// If first time, then do a regular check to sync data with cloud at the frequency of syncInterval
		// Also the syncronize should only happen if app is foreground
		if(syncronizeCaller == null) {
			// The loop never ends; each pass either starts a sync or sleeps one interval.
			// isSyncronizing stays true until a sync finishes, so passes during a running sync
			// sleep. Example: interval 30,000 ms and the last finish at 0, a pass at 10,000 sleeps
			// until 40,000, then syncs.
			syncronizeCaller = new Thread(() -> {

				while(true) {
					if((System.currentTimeMillis() - lastSyncronizeTimestamp) >= syncInterval
							&& !isSyncronizing
							&& ApplicationUtil.getAppState(context) == 1) {
						Logger.debug("Syncronizing...");
						syncronize(null);
					} else {
						try {
							Thread.sleep(syncInterval);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			});
			syncronizeCaller.start();
		}
    }

	/**
	 * A sign-in failure ends the open with a prefixed message; on success the snapshot is opened.
	 */
	private void openSnapshot(ICloudServices.IOpenSnapshotListener listener) {
		initialise(new ICloudServices.IInitialiseListener() {
			@Override
			public void onSuccess() {
				openSnapshotInternal(listener);
			}

			@Override
			public void onFailed(String error) {
				listener.onFailure("Unable to login to google play services : " + error);
			}
		});
    }

	/**
	 * Fails at once when no snapshot is open. Otherwise it commits currentOpenedSnapshot and
	 * clears the field right after issuing the commit, without waiting for it.
	 */
	private void closeSnapshot(long timePlayed, ICloudServices.ICloseSnapshotListener listener) {


		if (currentOpenedSnapshot != null) {
			Logger.debug("Preparing to commit snapshot...");
			SnapshotMetadata metadata = currentOpenedSnapshot.getMetadata();
			long oldPlayedTime = metadata.getPlayedTime();
			Logger.debug("Past played Time : " + oldPlayedTime + " Current Session Time : " + timePlayed);
			// A negative stored played time is clamped to 0, so -1 plus a 30,000 ms session gives
			// 30,000 rather than 29,999.
			if(oldPlayedTime < 0) {
				oldPlayedTime = 0;
			}

			long totalPlayedTime = oldPlayedTime + timePlayed;

			final Snapshot snapshot = currentOpenedSnapshot;
			// Restored on a failed commit, so the local tag again matches the unchanged server
			// copy and the next open does not merge it back as an external change.
			final long oldTagStamp = localSnapshot.getTag();

			if(isLocalSnapshotDirty) {
				Logger.debug("New changes found... committing...");
				// The commit time becomes the new tag, so another device holding the old tag
				// merges on its next open.
				long newTagStamp = System.currentTimeMillis();
				localSnapshot.setTag(newTagStamp);
				localSnapshot.setVersionCode(CLOUD_SERVICES_VERSION_CODE);
				String serverCopy = localSnapshot.data.toString();
				byte[] bytes = serverCopy.getBytes(StringUtil.CHAR_SET);
				// Contents are rewritten only when dirty; the played time below is committed
				// either way.
				snapshot.getSnapshotContents().writeBytes(bytes);
			}

			SnapshotMetadataChange change = new SnapshotMetadataChange.Builder().setPlayedTimeMillis(
					totalPlayedTime).build();
			Logger.debug("Total Played Time - " + totalPlayedTime + "Played time for this session - " + timePlayed);
			Logger.debug("Closing snapshot...");
			final SnapshotsClient currentSnapshotClient = getSnapshotClient();

			currentSnapshotClient.commitAndClose(snapshot, change).addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
				@Override public void onComplete(@NonNull Task<SnapshotMetadata> task) {
					Logger.debug("Finished closing snapshot...");
					if (task.isSuccessful()) {
						lastSyncTimestamp = System.currentTimeMillis();
						// The dirty flag is cleared only on success, so a failed commit is written
						// again by the next sync.
						isLocalSnapshotDirty = false;
						listener.onSuccess();
					} else {
						Logger.debug("Error committing to snapshot");
						localSnapshot.setTag(oldTagStamp);
						// On failure the snapshot is discarded rather than left open.
						currentSnapshotClient.discardAndClose(snapshot);
						listener.onFailure(task.getException().getMessage());
					}
				}
			});

			// Cleared right away so the next open fetches from the server instead of reusing a
			// snapshot already handed to the commit.
			currentOpenedSnapshot = null;
		} else {
			listener.onFailure("Open snapshot before saving.");
		}
    }

	/**
	 * Built on each call from the last signed-in account, so it follows whichever account is
	 * signed in now.
	 */
	private SnapshotsClient getSnapshotClient() {
		return Games.getSnapshotsClient(this.context, GoogleSignIn.getLastSignedInAccount(this.context));
	}
    private void openSnapshotInternal(final ICloudServices.IOpenSnapshotListener listener) {
		Logger.debug("Opening snapshot...");
		// Default reason; replaced by UserChange below or by InitialSync when the local store is
		// first created.
		changeReason = ExternalChangeReason.ServerSync;
		String playerId = GoogleAuth.getInstance(this.context).getPlayerId();

		if(previousAccountId != null &&
        !previousAccountId.equals(playerId)) {
			// The previous player's keys are not this player's
			localSnapshot = new DataSnapshot(new JSONObject());
            if(userChangedListener != null) {
                userChangedListener.onChange(playerId);
            }
			changeReason = ExternalChangeReason.UserChange;
        }

		previousAccountId = playerId;

		// Each player has a separate snapshot, named with the player id.
		String snapshotName = snapshotPrefixName + "-" + playerId;
		final SnapshotsClient currentSnapshotClient = getSnapshotClient();

        // A snapshot left open by an earlier open is reused instead of opening a second one.
        if(currentOpenedSnapshot != null) {
			Logger.debug("Already opened the snapshot. Yet to get saved.");
            continueOpeningSnapshot(currentOpenedSnapshot, listener);
        } else {
            try {
                Task<SnapshotsClient.DataOrConflict<Snapshot>> task =
                        currentSnapshotClient.open(snapshotName, true, SnapshotsClient.RESOLUTION_POLICY_LONGEST_PLAYTIME);

                task.addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                    @Override
                    public void onComplete(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                        if(task.isSuccessful()) {
                            SnapshotsClient.DataOrConflict<Snapshot> result = task.getResult();
                            if(result.isConflict()) {
                                // continue with conflict resolution
                                SnapshotsClient.SnapshotConflict conflict = result.getConflict();

								// Resolve between conflicts by selecting the snapshot with the longer played time
								Snapshot conflictingSnapshot = conflict.getConflictingSnapshot();
								Snapshot serverSnapshot = conflict.getSnapshot();
								// Ties go to the server snapshot: 50,000 ms against 50,000 ms
								// picks the server copy.
								Snapshot resolvedSnapshot = conflictingSnapshot.getMetadata().getPlayedTime() >
										serverSnapshot.getMetadata().getPlayedTime() ? conflictingSnapshot
										: serverSnapshot;

								currentSnapshotClient.resolveConflict(conflict.getConflictId(), resolvedSnapshot)
										.addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
									@Override public void onComplete(
										@NonNull
										Task<SnapshotsClient.DataOrConflict<Snapshot>> resolveTask) {
										// The resolve consumes the chosen snapshot, so opening continues
										// with the one it returns. A failed resolve or a newer conflict
										// fails this open, and the next sync opens again.
										if(resolveTask.isSuccessful() && !resolveTask.getResult().isConflict()) {
											continueOpeningSnapshot(resolveTask.getResult().getData(), listener);
										} else {
											listener.onFailure(resolveTask.isSuccessful() ? "Snapshot conflict is not resolved"
													: resolveTask.getException().getMessage());
										}
									}
								});
							} else {
                                continueOpeningSnapshot(result.getData(), listener);
                            }
                        } else {
							Logger.error("Error while loading: " + task.getException().getMessage());
                            listener.onFailure(task.getException().getMessage());
                        }
                    }
                });
            } catch (Exception e) {
				// Exceptions thrown while starting the open become failures instead of escaping.
				listener.onFailure(e.getMessage());
            }
        }
    }

    /**
     * Opens the Play Games saved-games picker titled "See My Saves", with adding and deleting
     * allowed and at most 5 snapshots listed; the picker's result is ignored.
     */
    private void showSavedGamesUI() {
        SnapshotsClient snapshotsClient =
                Games.getSnapshotsClient(this.context, GoogleSignIn.getLastSignedInAccount(this.context));
         snapshotsClient
                .getSelectSnapshotIntent("See My Saves", true,
                        true, 5)
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        ConnectorFragment.launchIntent(intent, (Activity) context, new IFragmentResultListener() {
                            @Override
                            public void onResult(int id, Intent data, boolean isSuccess) {
                            }
                        });
                    }
                });
    }


    /**
     * Reads the snapshot, merges its data into the local store when the tags differ or on the
     * first sync, reports the changes, then succeeds. Any exception, such as unreadable data,
     * fails the open. The snapshot stays in currentOpenedSnapshot for closeSnapshot.
     */
    private void continueOpeningSnapshot(Snapshot snapshot, ICloudServices.IOpenSnapshotListener listener) {
    	try {
            currentOpenedSnapshot = snapshot;
            byte[] snapshotData = snapshot.getSnapshotContents().readFully();
            DataSnapshot externalCopy = new DataSnapshot(snapshotData);
            // First open since construction: the store starts empty and the change counts as an
            // initial sync.
            if(localSnapshot == null) {
                localSnapshot = new DataSnapshot(new JSONObject());
                changeReason = ExternalChangeReason.InitialSync;
            }

			// Equal tags mean the server holds what this store last committed or read, so nothing
			// is merged. The first sync merges even if the tags match.
			if(externalCopy.getTag() == localSnapshot.getTag()
					&& changeReason != ExternalChangeReason.InitialSync) {
				localSnapshot.setTag(externalCopy.getTag());
			} else {

				/*
				 * Conflict resolution: Strategy
				 * 1. Find the keys whose server values differ from the local ones.
				 * 2. Update local snapshot from server copy.
				 * 3. Report the differing keys to the external data changed listener.
				 */
				Logger.debug(String.format("Server version tag[%d] is different from local version tag[%d]",
						externalCopy.getTag(), localSnapshot.getTag()));
				List<String> conflictingKeys = getDirtyKeys(externalCopy.data, localSnapshot.data);

				// Copy of the local values before the merge, handed to the listener so it can
				// compare them with or re-apply them over the server values.
				JSONObject localNotSyncedCopy = new JSONObject(localSnapshot.data.toString());
				Logger.debug("External Copy : " + externalCopy.data.toString());
				Logger.debug("Local Copy : " + localNotSyncedCopy.toString());
				// Server values overwrite local ones key by key; keys that exist only locally are
				// kept.
				updateLocalFromServerSnapshot(externalCopy, localSnapshot);

				Logger.debug("Updated local Copy with server copy : " + localSnapshot.data.toString());

				int conflictingKeyCnt = conflictingKeys.size();
				// On the initial sync the listener is called even when no keys differ.
				if(conflictingKeyCnt > 0
						|| changeReason == ExternalChangeReason.InitialSync) {
					Logger.debug("Found conflicting keys : " + conflictingKeyCnt + " Change reason : " + changeReason);
					if(externalDataChangedListener != null) {
						externalDataChangedListener.onChange(changeReason, conflictingKeys.toArray(new String[conflictingKeyCnt]),
								localNotSyncedCopy);
					} else {
						Logger.warning("No external data changed listener found. Set one with setExternalDataChangedListener");
					}
				}
			}

			listener.onSuccess();
        } catch (Exception e) {
            Logger.error("Error while reading Snapshot. Try again later..." + e);
			listener.onFailure(e.getMessage());
        }
    }

    /**
     * Lists server keys whose values differ from the local ones, counting keys missing locally as
     * differing; local-only keys are not checked. Example: server {a:1,b:2} and local
     * {a:1,b:3,c:4} give [b]. Meta keys are dropped from the result.
     */
    private List<String> getDirtyKeys(JSONObject external, JSONObject local) {

		List<String> modifiedKeys = new ArrayList<>();
		Iterator<String> keys = external.keys();

		while (keys.hasNext()) {
			String key = keys.next();
			try {
				Object externalVal = external.get(key);
				// get throws for a key missing locally, which lands in the catch and marks the key
				// as differing.
				Object localVal = local.get(key);
				if(!externalVal.equals(localVal)) {
					modifiedKeys.add(key);
				}
			} catch (JSONException e) {
				modifiedKeys.add(key);
			}
		}

    	DataSnapshot.removeMetaKeys(modifiedKeys);
		return modifiedKeys;
    }


    /**
     * Copies every server key into the given local store; a key whose value cannot be read is
     * printed and skipped.
     */
    private void updateLocalFromServerSnapshot(DataSnapshot externalCopy, DataSnapshot localSnapshot) {
		Iterator<String> keys = externalCopy.data.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			try {
				localSnapshot.data.put(key, externalCopy.data.get(key));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public String getFeatureName() {
		return "Cloud Services";
	}
}
