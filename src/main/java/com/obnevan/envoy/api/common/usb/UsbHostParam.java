/*
 * Offers six predefined string keys as constants: vendor and product ID, printer name, serial
 * number, and mono and colour spooler. Each is a Param whose second type argument is byte[].
 */
package com.obnevan.envoy.api.common.usb;

import com.obnevan.envoy.api.common.Param;

public final class UsbHostParam extends Param<String, byte[]> {
    private static final long serialVersionUID = 1L;

    public static final UsbHostParam VID = new UsbHostParam("VID");
    public static final UsbHostParam PID = new UsbHostParam("PID");
    public static final UsbHostParam PRINTER_NAME = new UsbHostParam("PRINTER_NAME");
    public static final UsbHostParam SERIAL_NUMBER = new UsbHostParam("SERIAL_NUMBER");
    public static final UsbHostParam SPOOLER_MONO = new UsbHostParam("SPOOLER_MONO");
    public static final UsbHostParam SPOOLER_COLOR = new UsbHostParam("SPOOLER_COLOR");

    /**
     * The constructor is private, so code outside this class gets keys only from the constants
     * above.
     */
    private UsbHostParam(String parameter) {
        super(parameter);
    }

    @Override
    public String toString() {
        // Prints the key name itself, for example "UsbHostParam.VID".
        return "UsbHostParam." + parameter;
    }
}
