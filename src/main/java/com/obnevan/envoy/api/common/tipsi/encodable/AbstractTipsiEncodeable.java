/*
 * Sets the encoding contract for Tipsi values: each one can return its bytes as a new array, write
 * them into a ByteBuffer, and report how many bytes it takes.
 */
package com.obnevan.envoy.api.common.tipsi.encodable;

import java.io.Serializable;
import java.nio.ByteBuffer;

public abstract class AbstractTipsiEncodeable implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract byte[] toBytes();

    public abstract void write(ByteBuffer dst);

    public abstract int getLength();
}
