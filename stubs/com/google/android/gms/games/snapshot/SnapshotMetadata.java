/* Stand-in for a saved game's metadata (no registry here serves it). */
package com.google.android.gms.games.snapshot;

public class SnapshotMetadata {

    private final long playedTime;

    SnapshotMetadata(long playedTime) {
        this.playedTime = playedTime;
    }

    public long getPlayedTime() {
        return playedTime;
    }
}
