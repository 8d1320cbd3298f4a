package com.obnevan.envoy.tipsi.current.packet;

import com.obnevan.envoy.api.common.tipsi.message.MessageHeader;

/**
 * Class of the header of TIPSI command packet used to send command message to
 * the POS TX.
 * <p>
 */
public final class CommandPacketHeader extends PacketHeader {

    private static final long serialVersionUID = 1L;

    /**
     * Crates flags byte for specified properties.
     *
     * @param nop           {@code true} when this packet is only to change mode
     *                      for the following packets
     *                      {@code false} when this packet is to send data
     *                      to POS TX for the operation defined by command or
     *                      LU number
     * @param destination   Defines the destination for this message,
     *                      either TM or LU.
     * @param doContinue    When specified this is not the last packet
     *                      of this message
     * @param replyRequired When specified POS TX must reply to this command
     *                      message. Must be false when there is more
     *                      packets for this message follows.
     * @return Flags as byte.
     */
    private static byte flagsAsByte(boolean nop,
                                    boolean destination,
                                    boolean doContinue,
                                    boolean replyRequired) {
        // Example: nop=false, destination=true, doContinue=true, replyRequired=false gives
        // 0b0110_0000 = 0x60.
        byte flags = 0x00;
        /* Index from right.
         * 7    6    5    4    3    2    1    0
         * NOP  DST  CON  RRQ  RSV  RSV  RSV  RSV
         */
        flags |= (nop ? (byte) 1 : 0);
        flags <<= 1;
        flags |= (destination ? (byte) 1 : 0);
        flags <<= 1;
        flags |= (doContinue ? (byte) 1 : 0);
        flags <<= 1;
        flags |= (replyRequired ? (byte) 1 : 0);
        // The final shift moves NOP up to bit 7 and leaves the four reserved low bits zero. The
        // shift order must match the *_BIT_POS constants.
        flags <<= 4;
        return flags;
    }

    /**
     * Creates and initializes header of the command packet.
     *
     * @param nop           {@code true} when this packet is only to change mode
     *                      for the following packets
     *                      {@code false} when this packet is to send data
     *                      to POS TX for the operation defined by command or
     *                      LU number
     * @param destination   Defines the destination of this packet, either TM
     *                      or LU
     * @param doContinue    Defines whether there is more packets to this
     *                      message follows
     * @param replyRequired When specified POS TX must reply to this command
     *                      message. Must be false when there is more packets
     *                      for this message follows.
     * @param commandOrLu   Depending on the destination parameter the command
     *                      number to indicate the operation to the POS or the LU
     *                      number for the LU destination.
     * @param dataLength    Length of the data in packet.
     */
    public CommandPacketHeader(boolean nop,
                               MessageHeader.SourceOrDestination destination,
                               boolean doContinue,
                               boolean replyRequired,
                               byte commandOrLu,
                               short dataLength) {
        // Not enforced here. Callers must keep replyRequired false whenever doContinue is true.
        super(flagsAsByte(nop, destination.asFlag(), doContinue, replyRequired),
                commandOrLu,
                dataLength);
    }

    /**
     * Initializes header of the command packet.
     *
     * @param flags       TIPSI packet control flags byte.
     * @param commandOrLu Depending on the destination parameter the command
     *                    number to indicate the operation to the POS or the LU
     *                    number for the LU destination.
     * @param dataLength  Length of the data in packet.
     */
    public CommandPacketHeader(byte flags, byte commandOrLu, short dataLength) {
        // Flags are taken as-is, for example straight from the wire. Reserved bits are not
        // checked.
        super(flags, commandOrLu, dataLength);
    }

    /**
     * @return Returns whether this packet is actually used for changing mode
     * the following packets or {@code false} when this packet is used to
     * send data to POS.
     */
    public final boolean getNopFlag() {
        // NOP, DST and REPLY positions line up with the shift order in flagsAsByte.
        return getFlag(PacketHeader.NOP_BIT_POS);
    }

    /**
     * Returns whether packet is addressed to POS of TM or LU. {@code true}
     * means packet to LU, {@code false} means packet to TM.
     *
     * @return Returns whether packet is addressed to POS of TM or LU.
     */
    public final boolean getDestinationFlag() {
        return getFlag(PacketHeader.DST_BIT_POS);
    }

    /**
     * Returns whether there is an indication that POS TX must send reply to this
     * message.
     *
     * @return {@code true} when POS TX must respond to this message
     * or {@code false} when POS TX is not expected to reply.
     */
    public final boolean getReplyRequiredFlag() {
        return getFlag(PacketHeader.REPLY_BIT_POS);
    }

}
