/*
 * Passes a raw byte array as a Param whose two type arguments are both byte arrays. toString shows
 * the bytes as uppercase hex after "UsbBulkParam.".
 */
package com.obnevan.envoy.api.common.usb;

import com.obnevan.envoy.api.common.Param;

import javax.xml.bind.DatatypeConverter;

public final class UsbBulkParam extends Param<byte[], byte[]> {
    private static final long serialVersionUID = 1L;

    public UsbBulkParam(byte[] parameter) {
        super(parameter);
    }

    @Override
    public String toString() {
        return "UsbBulkParam." + DatatypeConverter.printHexBinary(parameter);
    }
}
