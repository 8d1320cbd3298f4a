/*
 * Sends commands and receives replies over one non-blocking UDP channel, handing finished messages
 * and timeouts to a MessageReceiver. dispatchCommand splits a command into packets, puts an
 * encapsulation header carrying the printer number and a command id in front of each, and queues
 * them. The selector operator then calls DispatcherSelectHandler, which sends one queued packet
 * per writable event and reads one datagram per readable event. Each printer response is
 * acknowledged and then reassembled by the unsorted collector, while host commands go to the other
 * collector. A completed message goes to receiveResponse. The send queue is shared between caller
 * threads and the select handler, and every access is guarded by the queue's own monitor.
 */
package com.obnevan.envoy.tipsi.current;

import com.obnevan.envoy.api.common.tipsi.encodable.AbstractTipsiEncodeable;
import com.obnevan.envoy.api.common.tipsi.message.CommandHeader;
import com.obnevan.envoy.api.common.tipsi.message.Message;
import com.obnevan.envoy.tipsi.current.address.NpapTipsiCommandId;
import com.obnevan.envoy.tipsi.current.address.NpapTipsiInetAddress;
import com.obnevan.envoy.tipsi.current.npap.NpapEncapsulationHeader;
import com.obnevan.envoy.tipsi.current.npap.NpapEncapsulationHeaderReader;
import com.obnevan.envoy.tipsi.current.npap.NpapHostCommandEncapsulationHeader;
import com.obnevan.envoy.tipsi.current.npap.NpapMessageEncapsulationHeader;
import com.obnevan.envoy.tipsi.current.npap.NpapPrinterResponseAcknowledgementEncapsulationHeader;
import com.obnevan.envoy.tipsi.current.npap.NpapPrinterResponseEncapsulationHeader;
import com.obnevan.envoy.tipsi.current.packet.CommandPacketHeader;
import com.obnevan.envoy.tipsi.current.packet.MessageSplitter;
import com.obnevan.envoy.tipsi.current.packet.Packet;
import com.obnevan.envoy.tipsi.current.packet.PacketsCollector;
import com.obnevan.envoy.tipsi.current.packet.ResponsePacketHeader;
import com.obnevan.envoy.tipsi.current.packet.UnsortedPacketsCollector;
import com.obnevan.envoy.tipsi.util.channels.Registration;
import com.obnevan.envoy.tipsi.util.channels.SelectorOperator;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class CommandDispatcherImpl implements CommandDispatcher {
	private static final Logger LOGGER = Logger.getLogger(CommandDispatcherImpl.class.getName());

	private final SelectorOperator selectorOperator;
	private final MessageReceiver<? super NpapTipsiCommandId> messageReceiver;

	private final DatagramChannel channel;
	/**
	 * Filled by addToSendQueue and drained by writeOutgoingPackets; close waits on this same
	 * monitor until the queue is empty.
	 */
	private final Queue<SendQueueEntry> sendQueue = new LinkedList<SendQueueEntry>();
	private final Registration readRegistration;
	private final DispatcherSelectHandler selectHandler = new DispatcherSelectHandler();
	private final UnsortedPacketsCollector<NpapTipsiCommandId> unsortedPacketsCollector;
	private final PacketsCollector<NpapTipsiCommandId> packetsCollector = new PacketsCollector<NpapTipsiCommandId>();

	/**
	 * DatagramChannel.receive silently discards whatever part of a datagram does not fit in these
	 * 2048 bytes.
	 */
	private short maxIncomingPacketSize = 2048;
	/**
	 * Limit handed to MessageSplitter for each packet; the encapsulation header is added
	 * afterwards, so a datagram can be larger than this.
	 */
	private short maxOutgoingPacketSize = 512;
	private short commandsEnumerator;

	{
		Random random = new Random();
		commandsEnumerator = (short) random.nextInt();
	}

	public CommandDispatcherImpl(SelectorOperator selectorOperator, final MessageReceiver<? super NpapTipsiCommandId> messageReceiver, final DatagramChannel channel) throws IOException {
		this.selectorOperator = selectorOperator;
		this.messageReceiver = messageReceiver;
		this.channel = channel;

		// A selectable channel must be non-blocking before it can be registered with a selector.
		channel.configureBlocking(false);

		// Read interest lasts until close cancels it.
		readRegistration = selectorOperator.registerChannel(channel, SelectionKey.OP_READ, selectHandler);
		unsortedPacketsCollector = new UnsortedPacketsCollector<NpapTipsiCommandId>();
	}

	public CommandDispatcherImpl(SelectorOperator selectorOperator, final MessageReceiver<? super NpapTipsiCommandId> messageReceiver, boolean useDefaultPort) throws IOException {
		this(selectorOperator, messageReceiver, createChannel(useDefaultPort));
	}

	public CommandDispatcherImpl(SelectorOperator selectorOperator, final MessageReceiver<? super NpapTipsiCommandId> messageReceiver) throws IOException {
		this(selectorOperator, messageReceiver, false);
	}

	private static DatagramChannel createChannel(boolean useDefaultPort) throws IOException {
		final DatagramChannel channel = DatagramChannel.open();
		// Port 0 lets the system choose a free port; 9300 is also the port NpapTipsiInetAddress
		// uses when none is given.
		channel.socket().bind(new InetSocketAddress(useDefaultPort ? 9300 : 0));
		return channel;
	}

	@Override
	public void shutdown() {
		// Stops the selector operator first and then closes the channel; unlike close, it does not
		// wait for the send queue to empty.
		try {
			selectorOperator.interruptAndJoin();
			channel.close();
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Exception closing the channel", e);
		} catch (InterruptedException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			Thread.currentThread().interrupt(); // we called interrupt, so we
												// don't need to rethrow the
												// exception
		}
	}

	@Override
	public NpapTipsiCommandId dispatchCommand(final NpapTipsiInetAddress destination, final Message<CommandHeader> command, long timeout)
			throws IOException, InterruptedException {
		List<Packet<?>> packets = MessageSplitter.split(command, maxOutgoingPacketSize);
		// The short widens to int with its sign, so after 32767 the next id is -32768; every
		// packet of this command carries this one number.
		int commandId = commandsEnumerator++;

		final NpapTipsiCommandId id = new NpapTipsiCommandId(destination, commandId);

		// Its cancel acts at most once: it stops collection for this id and reports a timeout to
		// the receiver.
		final Registration collectRegistration = new Registration() {
			Registration parent;
			{
				// Collection starts before any packet is queued, so a response cannot arrive
				// before there is a slot for it.
				parent = unsortedPacketsCollector.startCollecting(id);
			}

			boolean valid = true;

			@Override
			public void cancel() {
				if (valid) {
					valid = false;

					parent.cancel();
					messageReceiver.handleTimeout(id);
				}
			}
		};

		// Registers no interest ops; this call only hands the timeout and collectRegistration to
		// the selector operator.
		selectorOperator.registerChannel(channel, 0, selectHandler, timeout, collectRegistration);

		for (Packet<?> i : packets) {
			AbstractTipsiEncodeable header = new NpapHostCommandEncapsulationHeader(destination.getPrinterNumber(), commandId)
					.asNpaTipsiEncodeable();
			// Sized to header plus packet exactly; flip sets the limit so that send writes just
			// these bytes.
			ByteBuffer dst = ByteBuffer.allocate(i.getLength() + header.getLength());
			header.write(dst);
			i.write(dst);
			dst.flip();

			// The method returns once every packet is queued, not once it is sent.
			addToSendQueue(dst, destination.getInetSocketAddress(), collectRegistration);
		}
		return id;
	}

	private void readIncomingPacket() {
		try {
			ByteBuffer src = ByteBuffer.allocate(maxIncomingPacketSize);
			InetSocketAddress source = (InetSocketAddress) channel.receive(src);
			src.flip();

			// Reading the header moves the buffer's position past it, so handlePacket parses only
			// the packet that follows.
			NpapEncapsulationHeader header = NpapEncapsulationHeaderReader.readHeader(src);

			// Every printer response is acknowledged back to its source with a null collect
			// registration, whether or not its message is complete yet.
			if (header instanceof NpapPrinterResponseEncapsulationHeader) {
				NpapPrinterResponseEncapsulationHeader responseHeader = (NpapPrinterResponseEncapsulationHeader) header;
				AbstractTipsiEncodeable ackEncodeable = (new NpapPrinterResponseAcknowledgementEncapsulationHeader(
						responseHeader.getPrinterId(), responseHeader.getEncapsulationPacketId())).asNpaTipsiEncodeable();
				ByteBuffer ackBuffer = ByteBuffer.allocate(ackEncodeable.getLength());
				ackEncodeable.write(ackBuffer);
				ackBuffer.flip();
				// If queuing the ack fails, the error is logged at FINE and the response is still
				// processed below.
				try {
					addToSendQueue(ackBuffer, source, null);
				} catch (Exception e) {
					LOGGER.log(Level.FINE, e.getMessage(), e);
				}
			}

			// The two checks are independent, so a header that matches both is acknowledged first
			// and then processed.
			if (header instanceof NpapMessageEncapsulationHeader) {
				handlePacket(src, (NpapMessageEncapsulationHeader) header, source);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	private void handlePacket(ByteBuffer src, NpapMessageEncapsulationHeader header, InetSocketAddress source) {
		// Responses are matched by source socket address, printer id and the transaction id
		// narrowed to int.
		NpapTipsiCommandId commandId = new NpapTipsiCommandId(new NpapTipsiInetAddress(source, header.getPrinterId()), (int) header.getTransactionId());

		Message<?> message = null;
		if (header instanceof NpapHostCommandEncapsulationHeader) {
			Packet<CommandPacketHeader> packet = Packet.readCommandPacket(src);
			message = packetsCollector.handlePartialMessage(commandId, packet);
		} else if (header instanceof NpapPrinterResponseEncapsulationHeader) {
			Packet<ResponsePacketHeader> packet = Packet.readResponsePacket(src);
			message = unsortedPacketsCollector.handlePartialMessage(commandId, packet,
					(short) ((NpapPrinterResponseEncapsulationHeader) header).getEncapsulationPacketSequenceNumber());
		}
		// Null means the message is still incomplete, or the header was neither of the two types.
		if (message != null)
			messageReceiver.receiveResponse(message, commandId);
	}

	private void writeOutgoingPackets() throws InterruptedException {
		synchronized (sendQueue) {
			try {
				SendQueueEntry entry = sendQueue.peek();
				if (entry == null)
					return;
				// The entry is removed only after send returns; an IOException leaves it at the
				// head, to be tried again on the next writable event.
				channel.send(entry.getData(), entry.getDestination());
				sendQueue.poll();
				// Only this entry's write registration ends; collection for its command goes on.
				entry.getWriteRegistration().cancel();
				if (sendQueue.isEmpty()) {
					// Wakes close, which waits for an empty queue.
					sendQueue.notifyAll();
				}
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE, e.getMessage(), e);
			}
		}
	}

	private void addToSendQueue(ByteBuffer buffer, InetSocketAddress destination, Registration collectRegistration) throws ClosedChannelException, InterruptedException {
		// One write registration per entry, cancelled by writeOutgoingPackets once that entry has
		// been sent.
		Registration writeRegistration = selectorOperator.registerChannel(channel, SelectionKey.OP_WRITE, selectHandler);

		SendQueueEntry sendQueueEntry = new SendQueueEntry(writeRegistration, collectRegistration, buffer, destination);

		synchronized (sendQueue) {
			sendQueue.add(sendQueueEntry);
		}
	}

	/**
	 * Blocks until writeOutgoingPackets has emptied the queue, then cancels reading and closes the
	 * channel while still holding the queue lock.
	 */
	public void close() throws InterruptedException, IOException {
		synchronized (sendQueue) {
			while (!sendQueue.isEmpty())
				sendQueue.wait();

			readRegistration.cancel();
			channel.close();
		}
	}

	/**
	 * Pairs a buffer and its target with the entry's write registration and, for command packets,
	 * the command's collect registration.
	 */
	private static class SendQueueEntry implements Registration {
		private final Registration writeRegistration;
		private final Registration collectRegistration;
		private final ByteBuffer data;
		private final InetSocketAddress destination;

		private SendQueueEntry(Registration writeRegistration, Registration collectRegistration, ByteBuffer data, InetSocketAddress destination) {
			this.writeRegistration = writeRegistration;
			this.collectRegistration = collectRegistration;
			this.data = data;
			this.destination = destination;
		}

		public final Registration getWriteRegistration() {
			return writeRegistration;
		}

		public final ByteBuffer getData() {
			return data;
		}

		public final InetSocketAddress getDestination() {
			return destination;
		}

		@Override
		public void cancel() {
			if (collectRegistration != null) // null for ACK packets
				collectRegistration.cancel();
		}
	}

	/**
	 * A key that is both readable and writable gets one read and one send in the same call.
	 */
	class DispatcherSelectHandler implements SelectorOperator.SelectHandler {
		@Override
		public void handle(SelectionKey selectionKey) {
			if (selectionKey.isReadable())
				readIncomingPacket();
			if (selectionKey.isWritable())
				try {
					writeOutgoingPackets();
				} catch (InterruptedException e) {
					LOGGER.log(Level.SEVERE, e.getMessage(), e);
					Thread.currentThread().interrupt();
					throw new RuntimeException(e);
				}
		}
	}
}
