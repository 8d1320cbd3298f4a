/*
 * Passes a raw byte array as a Param whose two type arguments are both byte arrays. toString shows
 * the bytes as uppercase hex after "UsbControlParam.".
 */
package com.obnevan.envoy.api.common.usb;

import com.obnevan.envoy.api.common.Param;

import javax.xml.bind.DatatypeConverter;

public final class UsbControlParam extends Param<byte[], byte[]> {
    private static final long serialVersionUID = 1L;

    public UsbControlParam(byte[] parameter) {
        super(parameter);
    }

    @Override
    public String toString() {
        return "UsbControlParam." + DatatypeConverter.printHexBinary(parameter);
    }
}
