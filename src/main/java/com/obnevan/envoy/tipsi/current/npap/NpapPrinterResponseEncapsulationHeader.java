package com.obnevan.envoy.tipsi.current.npap;

import java.nio.ByteBuffer;

/**
 * Class representing NPAP encapsulation packet header.
 *
 */
public class NpapPrinterResponseEncapsulationHeader extends NpapMessageEncapsulationHeader {

    private static final long serialVersionUID = 1L;

    private final short encapsulationPacketId;

    /**
     * Packet sequence number.
     */
    private final int encapsulationPacketSequenceNumber;

    /**
     * Creates and initializes NPAP encapsulation header for the specified
     * printer ID.
     *
     * @param printerId                         Printer ID to be send or which sent this
     *                                          header (1-9)
     * @param encapsulationPacketId             NPAP encapsulation ID.
     * @param encapsulationPacketSequenceNumber Packet sequence number.
     * @param transactionId                     Message transaction ID.
     * @throws IllegalArgumentException Thrown when specified printer id is not
     *                                  valid.
     */
    NpapPrinterResponseEncapsulationHeader(byte printerId,
                                           short encapsulationPacketId,
                                           int encapsulationPacketSequenceNumber,
                                           long transactionId) throws IllegalArgumentException {
        // Only printerId is range-checked, by the base constructor. The packet ID and sequence
        // number are stored as given.
        super(printerId, transactionId);
        this.encapsulationPacketId = encapsulationPacketId;
        this.encapsulationPacketSequenceNumber = encapsulationPacketSequenceNumber;
    }

    @Override
    protected byte getOperationCode() {
        return NpapEncapsulationHeader.PRINTER_RESPONSE_OPERATION_CODE;
    }

    @Override
    protected int getAdditionalParametersLength() {
        // 2 bytes packet ID, 2 bytes sequence number and 4 bytes transaction ID make 8, or 12
        // bytes with the prefix.
        return 8;
    }

    @Override
    protected void writeAdditionalParameters(ByteBuffer dst) {
        // Field order must match getPrinterResponseHeader: packet ID, then sequence number, then
        // transaction ID.
        dst.putShort(encapsulationPacketId);                            // NPAP encapsulation packet ID
        // Only the low 16 bits go out, so 65536 would be written as 0. Values 0..65535 round-trip
        // through the reader.
        dst.putShort((short) (encapsulationPacketSequenceNumber & 0xFFFF));
        dst.putInt((int) (0xFFFFFFFF & getTransactionId())); // Transaction Id
    }

    /**
     * Returns NPAP encapsulation ID.
     *
     * @return NPAP encapsulation ID.
     */
    public final short getEncapsulationPacketId() {
        return encapsulationPacketId;
    }

    /**
     * Returns packet sequence number.
     *
     * @return Packet sequence number.
     */
    public final int getEncapsulationPacketSequenceNumber() {
        return encapsulationPacketSequenceNumber;
    }
}
