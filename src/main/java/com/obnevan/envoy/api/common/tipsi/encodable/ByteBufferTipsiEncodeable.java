/*
 * Base for encodables whose bytes come from a subclass's write(ByteBuffer). toBytes allocates a
 * buffer of the declared length, lets write fill it, and returns the backing array.
 */
package com.obnevan.envoy.api.common.tipsi.encodable;

import java.nio.ByteBuffer;

public abstract class ByteBufferTipsiEncodeable extends AbstractTipsiEncodeable {
    private static final long serialVersionUID = 1L;

    private final int length;

    public ByteBufferTipsiEncodeable(int length) {
        this.length = length;
    }

    @Override
    public final byte[] toBytes() {
        // A new heap buffer is zero-filled, so if write puts fewer than length bytes the tail
        // stays zero, and writing more throws BufferOverflowException.
        ByteBuffer byteBuffer = ByteBuffer.allocate(length);
        write(byteBuffer);
        return byteBuffer.array();
    }

    @Override
    public abstract void write(ByteBuffer dst);

    @Override
    public final int getLength() {
        return length;
    }
}
