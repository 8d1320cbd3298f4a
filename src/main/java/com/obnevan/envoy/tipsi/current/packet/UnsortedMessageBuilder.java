/*
 * Restores packet order before reassembly. put stores each packet with its sequence number in a
 * priority queue and feeds packets to a MessageBuilder only in consecutive order from zero, so a
 * gap holds later packets back until the missing one arrives.
 */
package com.obnevan.envoy.tipsi.current.packet;

import com.obnevan.envoy.api.common.tipsi.message.Message;

import java.util.Comparator;
import java.util.PriorityQueue;

final class UnsortedMessageBuilder {

    private static final class MessagePart {
        private final short sequenceNumber;
        private final Packet<?> packet;

        private MessagePart(short sequenceNumber, Packet<?> packet) {
            super();
            this.sequenceNumber = sequenceNumber;
            this.packet = packet;
        }

        public final short getSequenceNumber() {
            return sequenceNumber;
        }

        public final Packet<?> getPacket() {
            return packet;
        }

    }

    private static final class MessagePartsComparator implements Comparator<MessagePart> {

        @Override
        public int compare(MessagePart o1, MessagePart o2)
        {
            return Integer.valueOf(o1.getSequenceNumber()).compareTo(Integer.valueOf(o2.getSequenceNumber()));
        }
    }

    private static final Comparator<MessagePart> MESSAGE_PARTS_COMPARATOR = new MessagePartsComparator();

    private final PriorityQueue<MessagePart> messageParts;
    private final MessageBuilder builder;

    /**
     * Sequence number the builder expects next; every number below it has already been passed on.
     */
    private int nextPacketNumber = 0;

    UnsortedMessageBuilder()
    {
        messageParts = new PriorityQueue<MessagePart>(1, MESSAGE_PARTS_COMPARATOR);
        builder = new MessageBuilder();
    }

    public Message<?> put(short sequenceNumber, Packet<?> packet)
    {
        messageParts.add(new MessagePart(sequenceNumber, packet));
        // Arrivals 1, 0, 2 play out like this: packet 1 waits, packet 0 then releases 0 and 1
        // (next becomes 2), and packet 2 goes through at once.
        while (!messageParts.isEmpty() && messageParts.peek().getSequenceNumber() <= this.nextPacketNumber) {
            final MessagePart part = messageParts.poll();

            // Duplicate of an already processed packet
            if (part.getSequenceNumber() < nextPacketNumber) {
                // A repeat of a number already passed on sorts to the front and is dropped here.
                continue;
            }

            final Message<?> message = builder.put(part.getPacket());
            if (message != null) {
                return message;
            }

            ++this.nextPacketNumber;
        }
        return null;
    }

}
