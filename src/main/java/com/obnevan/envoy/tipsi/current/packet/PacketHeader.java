package com.obnevan.envoy.tipsi.current.packet;

import com.obnevan.envoy.api.common.tipsi.encodable.ByteBufferTipsiEncodeable;

import java.nio.ByteBuffer;

public class PacketHeader
    extends ByteBufferTipsiEncodeable {

  /**
   * @see {@link Serializable}
   */
  private static final long serialVersionUID = 1L;

  /**
   * Specifies the beginning of packet
   */
  public static final byte START_OF_PACKET_BYTE = (byte) 0xA5;

  /**
   * 1 start byte + 2 length bytes + 1 control byte + 1 command/LU byte = 5.
   */
  public static final int HEADER_LENGTH = 5;

  /**
   * Shared by the command and response flag layouts. Response packets reuse DST for the source
   * flag.
   */
  static final byte NOP_BIT_POS = 7;
  static final byte DST_BIT_POS = 6;
  static final byte CON_BIT_POS = 5;
  static final byte REPLY_BIT_POS = 4;

  private final byte flags;

  private final byte commandOrLu;

  private final short dataLength;

  PacketHeader(byte flags, byte commandOrLU, short dataLength) {
    // Example: 17 data bytes encode to 22 bytes.
    super(dataLength + HEADER_LENGTH);
    this.flags = flags;
    this.commandOrLu = commandOrLU;
    this.dataLength = dataLength;
  }

  protected static int readStartOfPacketAndLength(ByteBuffer src) {
    if (src.get() != START_OF_PACKET_BYTE) {
      throw new IllegalArgumentException();
    }
    return src.getShort() & 0xffff;
  }

  /**
   * Returns control byte of this packet.
   *
   * @return Control flags byte.
   */
  protected final byte getFlags() {
    return flags;
  }

  protected final boolean getFlag(byte pos) {
    // Example: pos 7 tests mask 0x80. With flags 0x90, bits 7 and 4 (NOP and REPLY) read true.
    return (flags & (byte) (1 << pos)) != 0;
  }

  /**
   * @return Returns defined command number or LU number depending on
   * the destination or source flag.
   */
  public final byte getCommandOrLu() {
    return commandOrLu;
  }

  public final short getDataLength() {
    return dataLength;
  }

  @Override
  public final void write(ByteBuffer dst) {
    dst.put(START_OF_PACKET_BYTE); // Beginning of packet

    // Data length
    // Data length is +2 because control byte and LU or command number is
    // included.
    dst.putShort((short) (dataLength + 2));

    dst.put(flags); // Control byte
    dst.put(commandOrLu); // LU or command number
  }

  public final boolean getContinueFlag() {
    return getFlag(PacketHeader.CON_BIT_POS);
  }
}
