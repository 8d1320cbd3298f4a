package com.obnevan.envoy.tipsi.current.npap;

import java.nio.ByteBuffer;

/**
 * Class representing NPAP encapsulation packet header.
 *
 */
public class NpapPrinterResponseAcknowledgementEncapsulationHeader extends NpapEncapsulationHeader {

    private static final long serialVersionUID = 1L;

    private final short encapsulationPacketId;

    /**
     * Creates and initializes NPAP encapsulation header for the specified
     * printer ID.
     *
     * @param printerId                 Printer ID to be send or which sent this
     *                                  header (1-9)
     * @param encapsulationPacketId     NPAP encapsulation ID.
     * @throws IllegalArgumentException Thrown when specified printer id is not
     *                                  valid.
     */
    public NpapPrinterResponseAcknowledgementEncapsulationHeader(byte printerId,
                                                                 short encapsulationPacketId) throws IllegalArgumentException {
        super(printerId);
        this.encapsulationPacketId = encapsulationPacketId;
    }

    @Override
    protected byte getOperationCode() {
        return NpapEncapsulationHeader.PRINTER_RESPONSE_ACKNOWLEDGEMENT_OPERATION_CODE;
    }

    @Override
    protected int getAdditionalParametersLength() {
        // Only the packet ID short is written, so this is 2. The whole acknowledgement encodes to
        // 6 bytes.
        return 2;
    }

    @Override
    protected void writeAdditionalParameters(ByteBuffer dst) {
        dst.putShort(encapsulationPacketId);
    }
}
