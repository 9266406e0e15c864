package com.priterex.android.essentialkit.common;

/**
 * Carries a byte array, which may be null, between the game's engine code and the features.
 */
public class ByteBuffer {

    private final byte[] bytes;

    public ByteBuffer(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
