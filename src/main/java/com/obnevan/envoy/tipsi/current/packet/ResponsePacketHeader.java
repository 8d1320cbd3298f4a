package com.obnevan.envoy.tipsi.current.packet;

import com.obnevan.envoy.api.common.tipsi.message.MessageHeader;
import com.obnevan.envoy.api.common.tipsi.message.ResponseHeader;

/**
 * Class of the header of TIPSI response packet when POS TX send response
 * packet.
 * <p>
 */
public final class ResponsePacketHeader
    extends PacketHeader {

  /**
   * @see {@link Serializable}
   */
  private static final long serialVersionUID = 1L;

  private static byte flagsAsByte(boolean error,
                                  boolean source,
                                  boolean doContinue,
                                  boolean replyType,
                                  boolean commandError,
                                  boolean dataError,
                                  byte printerStatus) {
    // Example: error=false, source=true, doContinue=false, replyType=true, commandError=false,
    // dataError=true, printerStatus=2 gives 0b0101_0110 = 0x56.
    byte flags = 0x00;
    /* Index from right.
     * 7 6 5 4 3 2 1 0
     * Err SRC CON Repl CmdError DataError PrinterStatus PrinterStatus
     */
    flags |= error ? (byte) 1 : 0;
    flags <<= 1;
    flags |= source ? (byte) 1 : 0;
    flags <<= 1;
    flags |= doContinue ? (byte) 1 : 0;
    flags <<= 1;
    flags |= replyType ? (byte) 1 : 0;
    flags <<= 1;
    flags |= commandError ? (byte) 1 : 0;
    flags <<= 1;
    flags |= dataError ? (byte) 1 : 0;
    flags <<= 2;
    // Only the two low bits of printerStatus are kept, so 0x07 becomes 3.
    flags |= printerStatus & 0x03;
    return flags;
  }

  public ResponsePacketHeader(MessageHeader.SourceOrDestination source,
                              boolean doContinue,
                              boolean replyType,
                              ResponseHeader.CommandDataCheckType checkType,
                              ResponseHeader.PrinterStatus printerStatus,
                              byte commandOrLu,
                              short dataLength) {
    super(flagsAsByte(checkType.getErrorFlag(),//
        source.asFlag(),//
        doContinue,//
        replyType,//
        checkType.getCommandErrorFlag(),//
        checkType.getDataErrorFlag(),//
        printerStatus.asFlag()),//
        commandOrLu,//
        dataLength);
  }

  /**
   * @param flags       TIPSI packets control byte
   * @param commandOrLu Command or LU number.
   * @param dataLength  Length of the data in packet.
   */
  public ResponsePacketHeader(byte flags, byte commandOrLu, short dataLength) {
    super(flags, commandOrLu, dataLength);
  }

  /**
   * Returns whether error has occurred.
   *
   * @return {@code} true when error has occurred or {@code false} when no
   * error has occurred. Other return values from other methods are
   * invalid in case of error.
   */
  public final boolean getErrorFlag() {
    return getFlag(ERROR_BIT_POS);
  }

  /**
   * Returns whether TM or LU responds. <code>true</code> means
   * response from LU, <code>false</code> means response from TM.
   *
   * @return Source flag.
   */
  public final boolean getSourceFlag() {
    // Source shares bit 6 with the command packet's destination flag.
    return getFlag(PacketHeader.DST_BIT_POS);
  }

  /**
   * Returns packet reply type flag.
   *
   * @return Reply type
   */
  public final boolean getReplyTypeFlag() {
    return getFlag(PacketHeader.REPLY_BIT_POS);
  }

  /**
   * Returns whether there is any error with the send command. Means that
   * there is problem with command or LU number.
   * <p>
   *
   * @return {@code} true when there is command error,otherwise {@code
   * false}
   */
  public final boolean getCommandErrorFlag() {
    return getFlag(COMMAND_ERROR_BIT_POS);
  }

  /**
   * Returns whether there is any error in the send data.
   * <p>
   *
   * @return {@code} true when there is data error, otherwise {@code
   * false}
   */
  public final boolean getDataErrorFlag() {
    return getFlag(DATA_ERROR_BIT_POS);
  }

  /**
   * Returns special bit values collectively.
   *
   * @return Special bit values.
   */
  public final byte getPrinterStatusFlag() {
    // The two low bits, in the range 0-3.
    return (byte) (getFlags() & 0x03);
  }

  /**
   * Error shares bit 7 with NOP. The command and data error bits sit where command packets keep
   * reserved bits. Positions must match the shift order in flagsAsByte.
   */
  private static final byte ERROR_BIT_POS = 7;
  private static final byte COMMAND_ERROR_BIT_POS = 3;
  private static final byte DATA_ERROR_BIT_POS = 2;
}
