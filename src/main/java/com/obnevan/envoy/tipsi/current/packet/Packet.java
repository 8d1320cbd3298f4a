package com.obnevan.envoy.tipsi.current.packet;

import com.obnevan.envoy.api.common.tipsi.encodable.ByteBufferTipsiEncodeable;

import java.nio.ByteBuffer;

/**
 * TIPSI Message packet.
 *
 */
public class Packet<Header extends PacketHeader>
        extends
        ByteBufferTipsiEncodeable {

    /**
     * @see {@link Serializable}
     */
    private static final long serialVersionUID = 1L;

    /**
     * Specifies the beginning of packet
     */
    public static final byte START_OF_PACKET_BYTE = (byte) 0xA5;

    // PACKET LAYOUT
    // OFFSET DESCRIPTION
    // 0 START OF PACKET (1 BYTE) (HEADER TOP)
    // 1 DATA LENGTH (2 BYTES)
    // 3 CONTROL BYTE (1 BYTE)
    // 4 COMMAND OR LU (1 BYTE) (HEADER BOTTOM)
    // 5 DATA

    /**
     * Header of the packet
     */
    private final Header header;

    /**
     * Data of the packet.
     */
    private final byte[] dataField;

    /**
     * Initializes TIPSI message packet.
     *
     * @param header       Header of the packet.
     * @param dataField    Data to be sent to the POS in this packet.
     */
    public Packet(Header header, byte[] dataField) {
        // The encoded size comes from the header (data length + 5), so dataField.length must match
        // the header's data length.
        super(header.getLength());
        this.header = header;
        this.dataField = dataField;
    }

    public final Header getHeader() {
        return header;
    }

    /**
     * Masking makes the length unsigned (0xFFFF reads as 65535). The value also counts the control
     * byte and the command/LU byte.
     */
    protected static int readStartOfPacketAndLength(ByteBuffer src) {
        if (src.get() != START_OF_PACKET_BYTE) {
            throw new IllegalArgumentException();
        }
        return src.getShort() & 0xFFFF;
    }

    /**
     * Returns data of this packet.
     *
     * @return Packet data.
     */
    public final byte[] getDataField() {
        return dataField;
    }

    @Override
    public final void write(ByteBuffer dst) {
        // Header first, then data, matching the layout above.
        header.write(dst);
        dst.put(dataField);
    }

    public static Packet<CommandPacketHeader> readCommandPacket(ByteBuffer src) {
        // Subtract the control and command/LU bytes. Example: length 0x0007 gives 5 data bytes. A
        // length below 2 is rejected.
        final int dataLength = readStartOfPacketAndLength(src) - 2;
        if (dataLength < 0) {
            throw new IllegalArgumentException("Invalid packet length.");
        }

        final byte flags = src.get();
        final byte commandOrLu = src.get();

        byte[] data = new byte[dataLength];
        // Throws BufferUnderflowException if fewer than dataLength bytes remain. By then the
        // header bytes are already consumed.
        src.get(data);

        return new Packet<CommandPacketHeader>(//
                new CommandPacketHeader(flags, commandOrLu, (short) data.length),//
                data//
        );
    }

    public static Packet<ResponsePacketHeader> readResponsePacket(ByteBuffer src) {
        final int dataLength = readStartOfPacketAndLength(src) - 2;
        if (dataLength < 0) {
            throw new IllegalArgumentException("Invalid packet length.");
        }

        final byte flags = src.get();
        final byte commandOrLu = src.get();

        byte[] data = new byte[dataLength];
        src.get(data);

        return new Packet<ResponsePacketHeader>(//
                new ResponsePacketHeader(flags, commandOrLu, (short) data.length),//
                data//
        );
    }
}
