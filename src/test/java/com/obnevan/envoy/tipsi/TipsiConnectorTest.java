package com.obnevan.envoy.tipsi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnevan.envoy.api.client.ClientRequest;
import com.obnevan.envoy.api.common.ConfigParam;
import com.obnevan.envoy.api.common.ParamValue;
import com.obnevan.envoy.api.common.ResponseStatus;
import com.obnevan.envoy.api.common.tipsi.TipsiParam;
import com.obnevan.envoy.api.common.tipsi.message.CommandHeader;
import com.obnevan.envoy.api.common.tipsi.message.Message;
import com.obnevan.envoy.api.common.tipsi.message.MessageHeader;
import com.obnevan.envoy.api.common.tipsi.message.ResponseHeader;
import com.obnevan.envoy.client.EnvoyClientImpl;
import com.obnevan.envoy.discovery.DiscoveryExecutorProvider;
import com.obnevan.stubs.TipsiPrinterStandIn;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * TIPSI queries as the agent makes them, against the printer stand-in on 127.0.0.1.
 */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class TipsiConnectorTest {

    /**
     * One client serves every test, so whatever a timed-out command leaves in it is still there
     * for later queries.
     */
    private static final EnvoyClientImpl CLIENT = new EnvoyClientImpl(DiscoveryExecutorProvider.get(),
            new TipsiConnectorProvider());

    private static ParamValue<Message<ResponseHeader>> query(TipsiParam param, String address, long timeout) {
        return param.get(CLIENT.retrieveParams(new ClientRequest(List.of(param), Map.of(
                ConfigParam.IP_ADDRESS, ConfigParam.IP_ADDRESS.getValidValue(address),
                ConfigParam.TIPSI_TIMEOUT, ConfigParam.TIPSI_TIMEOUT.getValidValue(timeout)))).getValue());
    }

    /**
     * Builds a command with command byte 0x10 and the given data; the response header is expected
     * to echo that byte.
     */
    private static TipsiParam command(byte[] data) {
        return new TipsiParam(new Message<>(
                new CommandHeader(false, MessageHeader.SourceOrDestination.COMPONENT, true, (byte) 0x10), data));
    }

    @Test
    void thePrinterAnswersACommandLongerThanOnePacket() throws Exception {
        byte[] data = new byte[1200];
        byte[] reversed = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
            reversed[data.length - 1 - i] = (byte) i;
        }
        try (TipsiPrinterStandIn printer = new TipsiPrinterStandIn(InetAddress.getByName("127.0.0.1"))) {
            Thread thread = new Thread(printer);
            thread.setDaemon(true);
            thread.start();

            Message<ResponseHeader> response = query(command(data), "127.0.0.1", 10000).getValue();

            ResponseHeader header = response.getHeader();
            assertEquals(0x10, header.getCommandOrLu());
            assertEquals(ResponseHeader.CommandDataCheckType.NO_ERRORS_WERE_DETECTED, header.getCommandDataCheck());
            assertEquals(ResponseHeader.PrinterStatus.PRINTER_IS_FINE, header.getPrinterStatus());
            assertArrayEquals(reversed, response.getData());
        }
    }

    @Test
    void withoutAnAnswerTheErrorValueComesAfterTheTimeout() {
        long start = System.nanoTime();

        ParamValue<Message<ResponseHeader>> value = query(command(new byte[] {1, 2}), "127.0.0.2", 2000);

        long millis = (System.nanoTime() - start) / 1_000_000;
        assertEquals(ResponseStatus.ERROR, value.getStatus());
        // At least 1900 ms shows the client waited out the 2000 ms timeout, with some slack for
        // the clock; under 10000 ms shows it did not hang far past it.
        assertTrue(millis >= 1900 && millis < 10000, millis + " ms");
    }

    @Test
    void aPrinterIsStillAnsweredAfterAnotherCommandTimedOut() throws Exception {
        // The result is ignored: this query only leaves a timed-out command behind before the
        // printer starts.
        query(command(new byte[] {1, 2}), "127.0.0.2", 500);
        Thread.sleep(200);
        try (TipsiPrinterStandIn printer = new TipsiPrinterStandIn(InetAddress.getByName("127.0.0.1"))) {
            Thread thread = new Thread(printer);
            thread.setDaemon(true);
            thread.start();

            ParamValue<Message<ResponseHeader>> value = query(command(new byte[] {3, 4}), "127.0.0.1", 5000);

            assertArrayEquals(new byte[] {4, 3}, value.getValue().getData());
        }
    }
}
