/*
 * Stand-in for Play Games saved games (no registry here serves it): one cloud in memory, shared
 * by every client in the process, that keeps per snapshot name the committed contents and
 * played time.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

public class SnapshotsClient {

    public static final int RESOLUTION_POLICY_LONGEST_PLAYTIME = 1;

    /**
     * Keyed by snapshot name alone, with no account; Play Games keeps saved games per player on
     * its servers.
     */
    private static final Map<String, Snapshot> committed = new HashMap<>();
    /** A commit from a snapshot opened before another commit of its name, kept until resolved. */
    private static final Map<String, Snapshot> conflicts = new HashMap<>();

    public static class DataOrConflict<T> {
        private final T data;
        private final SnapshotConflict conflict;

        DataOrConflict(T data, SnapshotConflict conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        public boolean isConflict() {
            return conflict != null;
        }

        public T getData() {
            return data;
        }

        public SnapshotConflict getConflict() {
            return conflict;
        }
    }

    public static class SnapshotConflict {
        private final String conflictId;
        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;

        SnapshotConflict(String conflictId, Snapshot snapshot, Snapshot conflictingSnapshot) {
            this.conflictId = conflictId;
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        public String getConflictId() {
            return conflictId;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return conflictingSnapshot;
        }
    }

    /**
     * An empty snapshot when there is none and createIfNotFound is set; the conflict, where one is
     * kept, whatever the policy.
     */
    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
        synchronized (committed) {
            Snapshot stored = committed.get(name);
            if (stored == null && !createIfNotFound) {
                return new Task<>(null, new FileNotFoundException("No snapshot named " + name));
            }
            Snapshot server = stored == null ? new Snapshot(name, new byte[0], 0, 0) : copy(stored);
            // A kept conflict is returned even under RESOLUTION_POLICY_LONGEST_PLAYTIME, unlike
            // Play Games, which settles conflicts itself under every policy except manual.
            Snapshot conflicting = conflicts.get(name);
            return new Task<>(conflicting == null ? new DataOrConflict<>(server, null)
                    : new DataOrConflict<>(null, new SnapshotConflict(name, server, copy(conflicting))), null);
        }
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        Snapshot commit = new Snapshot(snapshot.name, snapshot.getSnapshotContents().readFully(),
                change.getPlayedTimeMillis(), snapshot.version);
        synchronized (committed) {
            if (commit.version == versionOf(commit.name)) {
                store(commit);
            } else {
                conflicts.put(commit.name, commit);
            }
        }
        return new Task<>(commit.getMetadata(), null);
    }

    /** The given snapshot becomes the stored one and is closed; the result holds it open anew. */
    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot) {
        synchronized (committed) {
            conflicts.remove(conflictId);
            Snapshot resolved = copy(snapshot);
            store(resolved);
            snapshot.getSnapshotContents().close();
            return new Task<>(new DataOrConflict<>(copy(resolved), null), null);
        }
    }

    /**
     * Does nothing here; Play Games discards the snapshot's changes and closes it.
     */
    public Task<Void> discardAndClose(Snapshot snapshot) {
        return new Task<>(null, null);
    }

    /**
     * The arguments are ignored here, unlike Play Games, which builds its selection screen from
     * them.
     */
    public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
        return new Task<>(new Intent("com.google.android.gms.games.SHOW_SELECT_SNAPSHOT"), null);
    }

    private static int versionOf(String name) {
        Snapshot stored = committed.get(name);
        return stored == null ? 0 : stored.version;
    }

    private static void store(Snapshot snapshot) {
        snapshot.version = versionOf(snapshot.name) + 1;
        committed.put(snapshot.name, snapshot);
    }

    private static Snapshot copy(Snapshot snapshot) {
        return new Snapshot(snapshot.name, snapshot.getSnapshotContents().readFully(),
                snapshot.getMetadata().getPlayedTime(), snapshot.version);
    }
}
