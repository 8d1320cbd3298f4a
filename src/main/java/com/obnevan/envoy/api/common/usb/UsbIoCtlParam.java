/*
 * Byte-array Param built either from a ready payload or from an int code followed by a value.
 * toString shows the payload as hex.
 */
package com.obnevan.envoy.api.common.usb;

import com.obnevan.envoy.api.common.Param;

import java.nio.ByteBuffer;

import javax.xml.bind.DatatypeConverter;

public final class UsbIoCtlParam extends Param<byte[], byte[]> {
    private static final long serialVersionUID = 1L;

    public UsbIoCtlParam(byte[] parameter) {
        super(parameter);
    }

    /**
     * The code and the value are packed into one array by parse before it is handed to Param.
     */
    public UsbIoCtlParam(int code, byte[] value) {
        super(parse(code, value));
    }

    @Override
    public String toString() {
        return "UsbIoCtlParam." + DatatypeConverter.printHexBinary(parameter);
    }

    /**
     * ByteBuffer is big-endian by default, so code 1 with value {0x0A} becomes 00 00 00 01 0A. A
     * null message throws NullPointerException.
     */
    private static byte[] parse(int code, byte[] message) {
        ByteBuffer allocate = ByteBuffer.allocate(Integer.BYTES + message.length);
        allocate.putInt(code);
        allocate.put(message);
        return allocate.array();
    }
}
