package com.obnevan.stubs;

import com.obnevan.envoy.api.common.tipsi.message.CommandHeader;
import com.obnevan.envoy.api.common.tipsi.message.Message;
import com.obnevan.envoy.api.common.tipsi.message.ResponseHeader;
import com.obnevan.envoy.tipsi.current.npap.NpapEncapsulationHeader;
import com.obnevan.envoy.tipsi.current.npap.NpapEncapsulationHeaderReader;
import com.obnevan.envoy.tipsi.current.npap.NpapHostCommandEncapsulationHeader;
import com.obnevan.envoy.tipsi.current.packet.MessageSplitter;
import com.obnevan.envoy.tipsi.current.packet.Packet;
import com.obnevan.envoy.tipsi.current.packet.PacketsCollector;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.List;

/**
 * Stand-in for a TIPSI printer: listens on UDP 9300 at the address named on its command line, gathers the TIPSI
 * packets of each NPAP host command, and answers a command that asks for a reply with an NPAP printer response
 * carrying a TIPSI response message: the same command byte, no errors, printer fine, and the command's data in
 * reverse order. The agent's acknowledgements are read and ignored.
 */
public final class TipsiPrinterStandIn implements Runnable, AutoCloseable {

    private static final int PORT = 9300;
    private static final short MAX_PACKET_SIZE = 512;
    private static final int MAX_DATAGRAM_SIZE = 2048;
    /** NPAP header byte, printer response operation code and "@" of the printer response header. */
    private static final byte[] PRINTER_RESPONSE_START = {0x01, 0x01, 0x40};

    private final DatagramChannel channel;
    private final PacketsCollector<List<Object>> collector = new PacketsCollector<>();
    private short encapsulationPacketId;

    public TipsiPrinterStandIn(InetAddress address) throws IOException {
        channel = DatagramChannel.open().bind(new InetSocketAddress(address, PORT));
    }

    @Override
    public void run() {
        try {
            while (channel.isOpen()) {
                ByteBuffer datagram = ByteBuffer.allocate(MAX_DATAGRAM_SIZE);
                SocketAddress source = channel.receive(datagram);
                datagram.flip();
                NpapEncapsulationHeader header = NpapEncapsulationHeaderReader.readHeader(datagram);
                if (header instanceof NpapHostCommandEncapsulationHeader) {
                    NpapHostCommandEncapsulationHeader command = (NpapHostCommandEncapsulationHeader) header;
                    Message<?> message = collector.handlePartialMessage(List.of(source, command.getTransactionId()),
                            Packet.readCommandPacket(datagram));
                    if (message != null && ((CommandHeader) message.getHeader()).getReplyRequired()) {
                        answer(source, command, message);
                    }
                }
            }
        } catch (IOException e) {
            if (channel.isOpen()) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void answer(SocketAddress destination, NpapHostCommandEncapsulationHeader command, Message<?> message)
            throws IOException {
        byte[] data = message.getData();
        byte[] reversed = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            reversed[i] = data[data.length - 1 - i];
        }
        CommandHeader commandHeader = (CommandHeader) message.getHeader();
        Message<ResponseHeader> response = new Message<>(new ResponseHeader(commandHeader.getDestination(), true,
                ResponseHeader.CommandDataCheckType.NO_ERRORS_WERE_DETECTED, ResponseHeader.PrinterStatus.PRINTER_IS_FINE,
                commandHeader.getCommandOrLu()), reversed);
        short sequenceNumber = 0;
        for (Packet<?> packet : MessageSplitter.split(response, MAX_PACKET_SIZE)) {
            ByteBuffer datagram = ByteBuffer.allocate(12 + packet.getLength());
            datagram.put(PRINTER_RESPONSE_START).put((byte) (command.getPrinterId() + '0'))
                    .putShort(encapsulationPacketId++).putShort(sequenceNumber++).putInt((int) command.getTransactionId());
            packet.write(datagram);
            datagram.flip();
            channel.send(datagram, destination);
        }
        System.out.printf("command 0x%02x with %d bytes from %s answered%n", commandHeader.getCommandOrLu(),
                data.length, destination);
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("Usage: java -cp \"classpath/*\" com.obnevan.stubs.TipsiPrinterStandIn ADDRESS");
            System.exit(1);
        }
        TipsiPrinterStandIn printer = new TipsiPrinterStandIn(InetAddress.getByName(args[0]));
        System.out.println("TIPSI printer stand-in listening on UDP " + args[0] + ":" + PORT);
        printer.run();
    }
}
