/* Stand-in for a saved game's contents (no registry here serves it). */
package com.google.android.gms.games.snapshot;

public class SnapshotContents {

    private byte[] bytes;

    SnapshotContents(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    /** Once closed, as by resolveConflict, the contents can no longer be read. */
    public void close() {
        bytes = null;
    }

    public byte[] readFully() {
        if (bytes == null) {
            throw new IllegalStateException("Snapshot contents are closed");
        }
        return bytes.clone();
    }

    public boolean writeBytes(byte[] content) {
        bytes = content.clone();
        return true;
    }
}
