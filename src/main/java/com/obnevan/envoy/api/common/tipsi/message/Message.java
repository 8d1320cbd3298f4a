/*
 * Immutable tipsi message made of a typed header and raw bytes. Equality compares the array
 * contents.
 */
package com.obnevan.envoy.api.common.tipsi.message;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * Tipsi-сообщение: заголовок {@link MessageHeader} и данные.
 */
public final class Message<H extends MessageHeader> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final H header;
    private final byte[] data;

    public Message(H header, byte[] data) {
        this.header = header;
        this.data = data;
    }

    public H getHeader() {
        return header;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Message<?> that = (Message<?>) o;
        // Arrays.equals compares the bytes themselves. Plain array equality would only compare
        // references.
        return Objects.equals(header, that.header) && Arrays.equals(data, that.data);
    }

    @Override
    public int hashCode() {
        // Uses the same parts as equals, so equal messages get equal hash codes.
        return 31 * Objects.hashCode(header) + Arrays.hashCode(data);
    }
}
