/*
 * Cuts one message into packets whose total size, header included, stays within a given limit.
 * split copies data chunks from the message in order and gives each chunk a packet header built
 * from the message header. The continue flag is set on every packet but the last, so
 * MessageBuilder can rejoin them.
 */
package com.obnevan.envoy.tipsi.current.packet;

import com.obnevan.envoy.api.common.tipsi.message.CommandHeader;
import com.obnevan.envoy.api.common.tipsi.message.Message;
import com.obnevan.envoy.api.common.tipsi.message.MessageHeader;
import com.obnevan.envoy.api.common.tipsi.message.ResponseHeader;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

public class MessageSplitter {

    private MessageSplitter() {
    }

    /**
     * The continue flag is the inverse of last. Command and response headers carry their own
     * fields over, and any other header type is rejected.
     */
    private static PacketHeader createPacketHeader(MessageHeader messageHeader, short dataLength, boolean last) {
        if (messageHeader instanceof CommandHeader) {
            final CommandHeader commandHeader = (CommandHeader) messageHeader;
            return new CommandPacketHeader(//
                    commandHeader.getNoOperation(),//
                    commandHeader.getDestination(),//
                    !last,//
                    commandHeader.getReplyRequired(),//
                    commandHeader.getCommandOrLu(),//
                    dataLength//
            );
        }
        if (messageHeader instanceof ResponseHeader) {
            final ResponseHeader responseHeader = (ResponseHeader) messageHeader;
            return new ResponsePacketHeader(//
                    responseHeader.getSource(),//
                    !last,//
                    responseHeader.getReplyType(),//
                    responseHeader.getCommandDataCheck(),//
                    responseHeader.getPrinterStatus(),//
                    responseHeader.getCommandOrLu(),//
                    dataLength//
            );
        }
        throw new IllegalArgumentException("Not supported message type.");
    }

    public static List<Packet<?>> split(Message<?> message, short maxPacketSize) {
        final List<Packet<?>> packets = new LinkedList<Packet<?>>();

        final ByteBuffer dataBuffer = ByteBuffer.wrap(message.getData());
        // The do-while yields one packet even for empty data: a zero-byte packet with the continue
        // flag clear.
        do {
            // Limit packet data size to the specified packet size with reduced
            // header size
            final int packetDataSize = Math.min(maxPacketSize - PacketHeader.HEADER_LENGTH, dataBuffer.remaining());
            // With 12 data bytes and a limit of 10, each packet holds up to 5 bytes, giving chunks
            // of 5, 5 and 2; only the 2-byte one is marked last.
            byte[] packetData = new byte[packetDataSize];
            dataBuffer.get(packetData);

            final PacketHeader packetHeader = createPacketHeader(message.getHeader(), (short) packetDataSize, !dataBuffer.hasRemaining());

            Packet<?> packet = new Packet<>(packetHeader, packetData);
            packets.add(packet);

        } while (dataBuffer.hasRemaining());

        return packets;
    }

}
