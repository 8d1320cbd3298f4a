/*
 * Holds a fixed byte sequence and encodes it verbatim, copying the array on construction and on
 * every toBytes call so that no caller can change the stored bytes.
 */
package com.obnevan.envoy.api.common.tipsi.encodable;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

public final class ByteArrayTipsiEncodeable extends AbstractTipsiEncodeable {
    private static final long serialVersionUID = 1L;

    private final byte[] data;

    public ByteArrayTipsiEncodeable(byte[] data) {
        // A null argument throws NullPointerException when data.length is read.
        this.data = Arrays.copyOf(data, data.length);
    }

    @Override
    public final byte[] toBytes() {
        return Arrays.copyOf(data, data.length);
    }

    @Override
    public final void write(ByteBuffer dst) {
        // Puts a fresh copy into dst, which needs at least getLength() bytes remaining or
        // ByteBuffer throws BufferOverflowException.
        dst.put(toBytes());
    }

    public final void write(OutputStream dst) throws IOException {
        dst.write(toBytes());
    }

    @Override
    public final int getLength() {
        return data.length;
    }
}
