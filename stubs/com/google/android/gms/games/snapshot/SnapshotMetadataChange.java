/* Stand-in for a change to a saved game's metadata (no registry here serves it). */
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange {

    private final long playedTimeMillis;

    private SnapshotMetadataChange(long playedTimeMillis) {
        this.playedTimeMillis = playedTimeMillis;
    }

    public long getPlayedTimeMillis() {
        return playedTimeMillis;
    }

    public static class Builder {
        private long playedTimeMillis;

        public Builder setPlayedTimeMillis(long playedTimeMillis) {
            this.playedTimeMillis = playedTimeMillis;
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange(playedTimeMillis);
        }
    }
}
