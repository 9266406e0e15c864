/* Stand-in for a Play Games saved game (no registry here serves it). */
package com.google.android.gms.games.snapshot;

public class Snapshot {

    public final String name;
    /** How many commits of this name the cloud held when this copy was opened. */
    public int version;
    private final SnapshotContents contents;
    private final SnapshotMetadata metadata;

    public Snapshot(String name, byte[] bytes, long playedTime, int version) {
        this.name = name;
        this.version = version;
        this.contents = new SnapshotContents(bytes);
        this.metadata = new SnapshotMetadata(playedTime);
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }
}
