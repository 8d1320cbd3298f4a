package com.obnevan.envoy.tipsi.current.npap;

import java.nio.ByteBuffer;

/**
 * Reads NPAP encapsulation packet headers.
 *
 */
public class NpapEncapsulationHeaderReader {

    /**
     * Disabled constructor.
     */
    private NpapEncapsulationHeaderReader() {
    }

    /**
     * Create header instance from the data in specified buffer.
     *
     * @param src Buffer containing NPAP encapsulation header
     * @return Header read from the buffer
     * @throws IllegalArgumentException Thrown when the data is invalid
     */
    public static NpapEncapsulationHeader readHeader(ByteBuffer src) throws IllegalArgumentException {
        // Each get advances the buffer position, so on success the buffer sits just past the
        // header. Too few bytes raises BufferUnderflowException, not IllegalArgumentException.
        final byte npapHeaderByte = src.get();
        if (npapHeaderByte != NpapEncapsulationHeader.NPAP_HEADER_BYTE) {
            // Packet doesn't seem to be NPAP encapsulation packet format
            throw new IllegalArgumentException("Invalid encapsulation packet header byte.");
        }

        final byte operationCode = src.get();
        final byte npapAt = src.get();
        // Turns the ASCII digit back into a number. Anything outside '1'..'9' is rejected later by
        // the header constructor.
        final byte printerId = (byte) (src.get() - '0');                                         // Printer ID as ASCII digit

        // Verify character NPAP_AT at the correct offset
        if (npapAt != NpapEncapsulationHeader.NPAP_AT) {
            throw new IllegalArgumentException("Third packet byte is different than 0x40. This is not supported.");
        }

        // The operation code decides how many bytes follow the prefix: host command 4, printer
        // response 8, acknowledgement 2.
        switch (operationCode) {
            case NpapEncapsulationHeader.HOST_COMMAND_OPERATION_CODE:
                // Initialize header data using the data from byte array from offset 4 of length 4
                return getHostCommandHeader(src, printerId);
            case NpapEncapsulationHeader.PRINTER_RESPONSE_OPERATION_CODE:
                return getPrinterResponseHeader(src, printerId);
            case NpapEncapsulationHeader.PRINTER_RESPONSE_ACKNOWLEDGEMENT_OPERATION_CODE:
                return getResponseAckHeader(src, printerId);
            default:
                throw new IllegalArgumentException("Illegal operation code " + operationCode);
        }
    }

    private static NpapEncapsulationHeader getResponseAckHeader(ByteBuffer src, final byte printerId) {
        // The packet ID stays a signed short and is written back unchanged.
        final short encapsulationPacketId = src.getShort();

        return new NpapPrinterResponseAcknowledgementEncapsulationHeader(printerId, encapsulationPacketId);
    }

    private static NpapEncapsulationHeader getPrinterResponseHeader(ByteBuffer src, final byte printerId) {
        final short encapsulationPacketId = src.getShort();
        // Masking keeps the 16-bit sequence number unsigned, so 0xFFFF reads as 65535 rather than
        // -1.
        final int encapsulationPacketSequenceNumber = src.getShort() & 0xFFFF;
        // Masking keeps the 32-bit transaction ID unsigned in a long, so 0xFFFFFFFF reads as
        // 4294967295.
        final long transactionId = src.getInt() & 0xFFFFFFFFL;

        return new NpapPrinterResponseEncapsulationHeader(printerId, encapsulationPacketId, encapsulationPacketSequenceNumber, transactionId);
    }

    private static NpapEncapsulationHeader getHostCommandHeader(ByteBuffer src, final byte printerId) {
        final long transactionId = src.getInt() & 0xFFFFFFFFL;

        return new NpapHostCommandEncapsulationHeader(printerId, transactionId);
    }
}
