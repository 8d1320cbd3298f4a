/*
 * Reassembles one message from packets given in order. Each call to put queues a packet. Once a
 * packet without the continue flag arrives, put joins every queued data field and builds a command
 * or response message header from that last packet's flags and command or LU number. Until then
 * put returns null.
 */
package com.obnevan.envoy.tipsi.current.packet;

import com.obnevan.envoy.api.common.tipsi.message.CommandHeader;
import com.obnevan.envoy.api.common.tipsi.message.Message;
import com.obnevan.envoy.api.common.tipsi.message.MessageHeader;
import com.obnevan.envoy.api.common.tipsi.message.ResponseHeader;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

public class MessageBuilder {

	private final Queue<Packet<?>> packets;

	public MessageBuilder() {
		packets = new LinkedList<Packet<?>>();
	}

	public Message<?> put(Packet<?> packet) {
		packets.add(packet);
		if (!packet.getHeader().getContinueFlag()) {

			// Total size of all queued data fields: parts of 3 and 4 bytes give a 7-byte buffer,
			// filled in queue order.
			final int dataLength = packets.stream().mapToInt(p -> p.getDataField().length).sum();
			final ByteBuffer dataBuffer = ByteBuffer.allocate(dataLength);
			packets.forEach(p -> dataBuffer.put(p.getDataField()));
			// The queue is cleared before the header type check, so the builder starts empty for
			// the next message even if this one is rejected below.
			packets.clear();

			final PacketHeader packetHeader = packet.getHeader();

			if (packetHeader instanceof CommandPacketHeader) {
				CommandPacketHeader h = (CommandPacketHeader) packetHeader;
				CommandHeader header = new CommandHeader(//
					h.getNopFlag(),//
					MessageHeader.SourceOrDestination.fromFlag(h.getDestinationFlag()),//
					h.getReplyRequiredFlag(),//
					h.getCommandOrLu()//
				);
				return new Message<>(header, dataBuffer.array());
			}
			if (packetHeader instanceof ResponsePacketHeader) {
				ResponsePacketHeader h = (ResponsePacketHeader) packetHeader;
				ResponseHeader header = new ResponseHeader(//
					MessageHeader.SourceOrDestination.fromFlag(h.getSourceFlag()),//
					h.getReplyTypeFlag(),//
					ResponseHeader.CommandDataCheckType.fromFlags(h.getErrorFlag(), h.getCommandErrorFlag(),
						h.getDataErrorFlag()),//
					ResponseHeader.PrinterStatus.fromFlag(h.getPrinterStatusFlag()),//
					h.getCommandOrLu()//
				);
				return new Message<>(header, dataBuffer.array());
			}
			throw new IllegalArgumentException("Not implemented for provided message type.");
		}
		return null;
	}
}
