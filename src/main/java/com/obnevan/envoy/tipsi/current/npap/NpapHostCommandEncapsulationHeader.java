package com.obnevan.envoy.tipsi.current.npap;

import java.nio.ByteBuffer;

/**
 * Class representing NPAP encapsulation packet header.
 *
 */
public class NpapHostCommandEncapsulationHeader extends NpapMessageEncapsulationHeader {

    private static final long serialVersionUID = 1L;


    /**
     * Creates and initializes NPAP encapsulation header for the specified
     * printer ID.
     *
     * @param printerId     Printer ID to be send or which sent this
     *                      header (1-9)
     * @param transactionId Message transaction ID.
     * @throws IllegalArgumentException Thrown when specified printer id is not
     *                                  valid.
     */
    public NpapHostCommandEncapsulationHeader(byte printerId, long transactionId)
            throws IllegalArgumentException {
        super(printerId, transactionId);
    }

    @Override
    protected byte getOperationCode() {
        return NpapEncapsulationHeader.HOST_COMMAND_OPERATION_CODE;
    }

    @Override
    protected int getAdditionalParametersLength() {
        // Must equal the bytes written below, because asNpaTipsiEncodeable sizes the encoding from
        // this value.
        return 4;
    }

    @Override
    protected void writeAdditionalParameters(ByteBuffer dst) {
        // The int cast keeps the low 32 bits. The reader masks them back, so IDs 0..4294967295
        // round-trip.
        dst.putInt((int) (0xFFFFFFFF & getTransactionId())); // Transaction ID
    }
}
