/*
 * Runs a SelectorOperator against loopback datagram channels, with handlers registered per channel
 * and interest set and called with the selected key. The tests check that two registrations on one
 * channel each see only their own events. They also check that a handler's exception goes to the
 * uncaught-exception handler while the channel stays served, and that a channel can be registered
 * again right after its last registration is cancelled. interruptAndJoin in finally stops the
 * operator even when a test fails.
 */
package com.obnevan.envoy.tipsi.util.channels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * The selector thread that the TIPSI dispatcher's channel is served by.
 */
class SelectorOperatorTest {

    /**
     * Binds to an ephemeral loopback port. The channel must be non-blocking before it is
     * registered with a selector, or register throws IllegalBlockingModeException.
     */
    private static DatagramChannel channel() throws Exception {
        DatagramChannel channel = DatagramChannel.open();
        channel.bind(new InetSocketAddress("127.0.0.1", 0));
        channel.configureBlocking(false);
        return channel;
    }

    /**
     * Sends a one-byte datagram from a fresh channel, which takes a free port when sending.
     */
    private static void send(DatagramChannel to) throws Exception {
        try (DatagramChannel sender = DatagramChannel.open()) {
            sender.send(ByteBuffer.wrap(new byte[] {1}), to.getLocalAddress());
        }
    }

    @Test
    void eachRegistrationGetsTheEventsOfItsOwnInterest() throws Exception {
        SelectorOperator operator = new SelectorOperator();
        operator.start();
        try (DatagramChannel channel = channel()) {
            CountDownLatch received = new CountDownLatch(1);
            AtomicInteger misrouted = new AtomicInteger();
            AtomicInteger writable = new AtomicInteger();
            operator.registerChannel(channel, SelectionKey.OP_READ, key -> {
                // A key reaching the read handler that is not readable would mean an event of the
                // write interest was routed there.
                if (!key.isReadable()) {
                    misrouted.incrementAndGet();
                    return;
                }
                try {
                    // In non-blocking mode receive returns null when no datagram is waiting, so
                    // only a real datagram counts down the latch.
                    if (channel.receive(ByteBuffer.allocate(16)) != null) {
                        received.countDown();
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            // An idle datagram channel is writable almost all the time, so this handler is
            // expected to run at least once.
            Registration writes = operator.registerChannel(channel, SelectionKey.OP_WRITE, key -> writable.incrementAndGet());

            send(channel);

            assertTrue(received.await(5, TimeUnit.SECONDS), "the read handler got no datagram");
            // Cancelling stops the repeated write events before the counts are checked.
            writes.cancel();
            assertEquals(0, misrouted.get());
            assertTrue(writable.get() > 0);
        } finally {
            operator.interruptAndJoin();
        }
    }

    @Test
    void aFailingHandlerLeavesTheChannelServed() throws Exception {
        SelectorOperator operator = new SelectorOperator();
        CountDownLatch reported = new CountDownLatch(1);
        // Registered before start, so the first failure already reaches this handler.
        operator.registerUncaughtExceptionHandler((thread, e) -> reported.countDown());
        operator.start();
        try (DatagramChannel channel = channel()) {
            CountDownLatch handled = new CountDownLatch(2);
            operator.registerChannel(channel, SelectionKey.OP_READ, key -> {
                try {
                    channel.receive(ByteBuffer.allocate(16));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                handled.countDown();
                // The count drops to 1 after the first datagram, so only that one throws; the
                // second datagram brings the count to 0.
                if (handled.getCount() == 1) {
                    throw new IllegalStateException("first datagram");
                }
            });

            send(channel);
            assertTrue(reported.await(5, TimeUnit.SECONDS), "the failure was not reported");
            // The second datagram is sent only after the failure was reported, so handling it
            // shows the channel is still served after the exception.
            send(channel);

            assertTrue(handled.await(5, TimeUnit.SECONDS), "the second datagram was not handled");
        } finally {
            operator.interruptAndJoin();
        }
    }

    @Test
    void aChannelIsRegisteredAgainRightAfterItsLastRegistrationIsCancelled() throws Exception {
        // The operator is never started, so no select runs between the two registrations. Java's
        // register throws CancelledKeyException for a channel whose key with that selector is
        // cancelled but still registered, and this test passes if the second call does not throw.
        SelectorOperator operator = new SelectorOperator();
        try (DatagramChannel channel = channel()) {
            operator.registerChannel(channel, SelectionKey.OP_WRITE, key -> { }).cancel();

            operator.registerChannel(channel, SelectionKey.OP_READ, key -> { }).cancel();
        }
    }
}
