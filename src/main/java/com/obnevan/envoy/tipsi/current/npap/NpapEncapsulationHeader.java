package com.obnevan.envoy.tipsi.current.npap;

import com.obnevan.envoy.api.common.tipsi.encodable.AbstractTipsiEncodeable;
import com.obnevan.envoy.api.common.tipsi.encodable.ByteBufferTipsiEncodeable;

import java.nio.ByteBuffer;

/**
 * Class representing NPAP encapsulation packet header.
 *
 */
public abstract class NpapEncapsulationHeader {

    private static final long serialVersionUID = 1L;

    static final byte NPAP_HEADER_BYTE = 0x01;

    static final byte HOST_COMMAND_OPERATION_CODE = 0x00;

    static final byte PRINTER_RESPONSE_OPERATION_CODE = 0x01;

    static final byte PRINTER_RESPONSE_ACKNOWLEDGEMENT_OPERATION_CODE = 0x03;

    static final byte NPAP_AT = 0x40;

    /**
     * Printer communicator ID (1-9).
     */
    private final byte printerId;

    /**
     * Creates and initializes NPAP encapsulation header for the specified
     * printer ID.
     *
     * @param printerId Printer ID to be send or which sent this
     *                  header (1-9)
     * @throws IllegalArgumentException Thrown when specified printer id is not
     *                                  valid.
     */
    NpapEncapsulationHeader(byte printerId) throws IllegalArgumentException {
        // The ID is written as a single ASCII digit, so only 1-9 fit. This check also rejects bad
        // digits coming from the reader.
        if (printerId < 1 || printerId > 9) {
            throw new IllegalArgumentException("Invalid printer id " + printerId);
        }
        this.printerId = printerId;
    }

    protected abstract byte getOperationCode();

    /**
     * Returns printer ID.
     *
     * @return Printer ID (1-9)
     */
    public final byte getPrinterId() {
        return printerId;
    }

    /**
     * Writes the header byte, the operation code, the "@" character and the
     * printer ID as ASCII digit.
     *
     * @param dst Buffer to write to.
     */
    protected void writeFirstFourBytes(ByteBuffer dst) {
        dst.put(NPAP_HEADER_BYTE);
        dst.put(getOperationCode());                                            // Operation code
        dst.put(NPAP_AT);                                                       // "@" character
        // Converts the ID to its ASCII digit, for example 3 + '0' gives 0x33 ('3').
        dst.put((byte) (printerId + '0'));                                      // Printer ID
    }

    protected abstract int getAdditionalParametersLength();

    protected abstract void writeAdditionalParameters(ByteBuffer dst);

    public AbstractTipsiEncodeable asNpaTipsiEncodeable() {
        // Encoded size is the fixed 4-byte prefix plus the subclass parameters. A host command is
        // 4 + 4 = 8 bytes and an acknowledgement is 4 + 2 = 6.
        return new ByteBufferTipsiEncodeable(4 + getAdditionalParametersLength()) {

            private static final long serialVersionUID = 1L;

            @Override
            public void write(ByteBuffer dst) {
                // Prefix before parameters. The reader expects this order.
                NpapEncapsulationHeader.this.writeFirstFourBytes(dst);
                NpapEncapsulationHeader.this.writeAdditionalParameters(dst);
            }

        };
    }
}
