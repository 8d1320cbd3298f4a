/*
 * Round-trips TIPSI messages through MessageSplitter.split with a size argument of 512,
 * Packet.toBytes, and Packet.readCommandPacket or readResponsePacket, then joins them again.
 * MessageBuilder joins packets that arrive in order and returns the message only on the last put.
 * UnsortedPacketsCollector joins the packets of a started collection from their sequence numbers,
 * in any order.
 */
package com.obnevan.envoy.tipsi.current.packet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.obnevan.envoy.api.common.tipsi.message.CommandHeader;
import com.obnevan.envoy.api.common.tipsi.message.Message;
import com.obnevan.envoy.api.common.tipsi.message.MessageHeader.SourceOrDestination;
import com.obnevan.envoy.api.common.tipsi.message.ResponseHeader;

import java.nio.ByteBuffer;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A message split into packets, written and read back, and joined again.
 */
class MessageSplitterTest {

    /**
     * 1200 bytes of i * 7 truncated to a byte, so the data needs more than one packet and a
     * misplaced chunk shows up in the comparison.
     */
    private static byte[] data() {
        byte[] data = new byte[1200];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        return data;
    }

    @Test
    void aCommandIsJoinedFromItsPackets() {
        Message<CommandHeader> command = new Message<>(
                new CommandHeader(false, SourceOrDestination.LOGICAL_UNIT, true, (byte) 0x21), data());
        List<Packet<?>> packets = MessageSplitter.split(command, (short) 512);

        MessageBuilder builder = new MessageBuilder();
        Message<?> joined = null;
        for (Packet<?> packet : packets) {
            assertNull(joined, "joined before the last packet");
            // Every packet goes through its byte form, so the reader is checked as well as the
            // splitter.
            joined = builder.put(Packet.readCommandPacket(ByteBuffer.wrap(packet.toBytes())));
        }

        // 1200 bytes split with 512 come out as 3 packets.
        assertEquals(3, packets.size());
        assertEquals(command, joined);
    }

    @Test
    void aBuilderJoinsTheNextMessageFromItsOwnPacketsOnly() {
        MessageBuilder builder = new MessageBuilder();
        // One builder handles two one-packet messages in turn; each put must return exactly its
        // own message, so nothing of the first stays in the builder.
        for (byte command : new byte[] {0x21, 0x22}) {
            Message<CommandHeader> message = new Message<>(
                    new CommandHeader(false, SourceOrDestination.LOGICAL_UNIT, true, command), new byte[] {command});
            Packet<?> packet = MessageSplitter.split(message, (short) 512).get(0);

            assertEquals(message, builder.put(Packet.readCommandPacket(ByteBuffer.wrap(packet.toBytes()))));
        }
    }

    @Test
    void aRejectedCommandIsReadAsRejected() {
        // COMMAND_REJECTED must survive the round trip unchanged.
        Message<ResponseHeader> response = new Message<>(new ResponseHeader(SourceOrDestination.COMPONENT, true,
                ResponseHeader.CommandDataCheckType.COMMAND_REJECTED, ResponseHeader.PrinterStatus.PRINTER_IS_FINE,
                (byte) 0x21), new byte[] {1});
        Packet<?> packet = MessageSplitter.split(response, (short) 512).get(0);

        assertEquals(response, new MessageBuilder().put(Packet.readResponsePacket(ByteBuffer.wrap(packet.toBytes()))));
    }

    @Test
    void aResponseIsJoinedFromItsPacketsInAnyOrder() {
        Message<ResponseHeader> response = new Message<>(new ResponseHeader(SourceOrDestination.COMPONENT, true,
                ResponseHeader.CommandDataCheckType.DATA_ERROR, ResponseHeader.PrinterStatus.OPERATOR_REQUIRED,
                (byte) 0x21), data());
        List<Packet<?>> packets = MessageSplitter.split(response, (short) 512);
        UnsortedPacketsCollector<String> collector = new UnsortedPacketsCollector<>();
        // The collection is started under the same key that the later calls pass.
        collector.startCollecting("command");

        Message<?> joined = null;
        // Packets arrive in the order 2, 0, 1, and each index into packets is also the sequence
        // number passed with it; the message joins only after all three have arrived.
        for (short sequenceNumber : new short[] {2, 0, 1}) {
            assertNull(joined, "joined before all packets came");
            joined = collector.handlePartialMessage("command",
                    Packet.readResponsePacket(ByteBuffer.wrap(packets.get(sequenceNumber).toBytes())), sequenceNumber);
        }

        assertEquals(response, joined);
    }
}
