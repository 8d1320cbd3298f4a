/*
 * Runs one thread that multiplexes many channels over a single Selector, and several callers may
 * register interest on the same channel. Each channel maps to a set of registrations. The OR of
 * their interest ops is applied to the channel's key, and the set itself becomes the key's
 * attachment, so the loop reads handlers straight from a selected key. Registrations made with a
 * timeout also wait in a queue ordered by deadline; the loop bounds each select by the earliest
 * deadline and cancels those that have passed. The map and queue are guarded by this object's
 * monitor, while handlers run on the loop thread without it.
 */
package com.obnevan.envoy.tipsi.util.channels;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SelectorOperator extends Thread {

    @FunctionalInterface
    public static interface RunHandler {

        void onRun(SelectorOperator self);
    }

    /**
     * Handle for one registerChannel call, holding the channel, its interest ops, the handler and
     * an absolute deadline in epoch milliseconds (Long.MAX_VALUE when there is none).
     */
    public final class SelectorOperatorRegistration implements Registration {

        private final Registration parentRegistration;
        private final SelectableChannel channel;
        private final int interestOps;
        private final SelectHandler selectHandler;
        private final long until;
        private boolean isCanceled = false;
        private final Registration timeoutRegistration;

        private SelectorOperatorRegistration(Registration parentRegistration, SelectableChannel channel, int interestOps, SelectHandler selectHandler, long until, final Registration timeoutRegistration) {
            this.parentRegistration = parentRegistration;
            this.channel = channel;
            this.interestOps = interestOps;
            this.selectHandler = selectHandler;
            this.until = until;
            this.timeoutRegistration = timeoutRegistration;
        }

        @Override
        public void cancel() {
            // Repeated cancels return here, so the parent registration and the timeout
            // registration are each cancelled once.
            if (isCanceled) {
                return;
            }
            isCanceled = true;
            synchronized (SelectorOperator.this) {
                disableRegistration(this);
                parentRegistration.cancel();
            }
            // The caller-supplied timeoutRegistration is cancelled whenever this registration
            // ends, whether by expiry in the loop or by an explicit cancel.
            if (timeoutRegistration != null) {
                timeoutRegistration.cancel();
            }
        }

        public final SelectableChannel getChannel() {
            return channel;
        }

        public final int getInterestOps() {
            return interestOps;
        }

        public final SelectHandler getSelectHandler() {
            return selectHandler;
        }

        public final long getUntil() {
            return until;
        }

        public Registration getTimeoutRegistration() {
            return timeoutRegistration;
        }
    }

    @FunctionalInterface
    public static interface SelectHandler {

        void handle(SelectionKey selectedKey);
    }

    private static final Logger LOGGER = Logger.getLogger(SelectorOperator.class.getName());
    private final Selector selector;
    private final RegistrationOperator<RunHandler> runHandlers = new RegistrationOperatorImpl<>();
    /**
     * The same set object is attached to the channel's SelectionKey, so changes made here are what
     * the loop sees when that key is selected.
     */
    private final Map<SelectableChannel, Set<SelectorOperatorRegistration>> registrations = new HashMap<>();
    private final RegistrationOperator<SelectableChannel> channels = new RegistrationOperatorImpl<>();
    private final RegistrationOperator<UncaughtExceptionHandler> uncaughtExceptionHandlersRegistrationOperator = new RegistrationOperatorImpl<>();
    /**
     * Min-heap on deadline; only registrations made through the timeout overload are added.
     */
    private final PriorityQueue<SelectorOperatorRegistration> timeoutQueue = new PriorityQueue<>(1, Comparator.comparingLong(SelectorOperatorRegistration::getUntil));

    public SelectorOperator() throws IOException {
        super("Selector Operator");
        selector = Selector.open();
    }

    /**
     * Interrupting a thread blocked in select makes select return. The loop then sees the flag,
     * exits and closes the selector before join returns.
     */
    public void interruptAndJoin() throws InterruptedException {
        interrupt();
        join();
    }

    public SelectorOperatorRegistration registerChannel(SelectableChannel channel, int interestOps, SelectHandler selectHandler) throws ClosedChannelException {
        final SelectorOperatorRegistration registration;
        synchronized (this) {
            // SelectableChannel.register can block while the selector is inside select. wakeup
            // makes the loop return and re-enter with the new interest set and, for the timeout
            // overload, a possibly earlier deadline.
            selector.wakeup();
            registration = new SelectorOperatorRegistration(channels.register(channel), channel, interestOps, selectHandler, Long.MAX_VALUE, null);
            enableRegistration(registration);
        }
        return registration;
    }

    public SelectorOperatorRegistration registerChannel(SelectableChannel channel, int interestOps, SelectHandler selectHandler, long timeout, final Registration timeoutRegistration) throws ClosedChannelException {
        final SelectorOperatorRegistration registration;
        synchronized (this) {
            selector.wakeup();
            // The deadline is absolute: a timeout of 5000 at a clock reading of 1000 gives until =
            // 6000.
            registration = new SelectorOperatorRegistration(channels.register(channel), channel, interestOps, selectHandler, System.currentTimeMillis() + timeout, timeoutRegistration);
            enableRegistration(registration);
            timeoutQueue.add(registration);
        }
        return registration;
    }

    @Override
    public void run() {
        try {
            // Each RunHandler runs once on this thread before any select; a failing handler is
            // reported and the rest still run.
            synchronized (runHandlers) {
                for (RunHandler i : runHandlers.getRegisteredObjects()) {
                    try {
                        i.onRun(this);
                    } catch (Exception ex) {
                        handleUncaughtException(ex);
                    }
                }
            }
            while (true) {
                final SelectorOperatorRegistration ser;
                synchronized (this) {
                    // Only the earliest deadline is needed to bound the wait.
                    ser = timeoutQueue.peek();
                }
                // res stays -1 for an unbounded select, so expiry is checked only after a timed
                // select that returned no keys.
                int res = -1;
                if (ser == null) {
                    selector.select();
                } else {
                    // select(0) would block forever and negative values are rejected
                    res = selector.select(Math.max(1L, ser.getUntil() - System.currentTimeMillis()));
                }
                final long now = System.currentTimeMillis();
                if (res == 0 && ser != null && ser.getUntil() < now) {
                    synchronized (this) {
                        // cancel removes the head from timeoutQueue through disableRegistration,
                        // so this loop advances. The monitor is reentrant, so cancel can take it
                        // again here.
                        while (!timeoutQueue.isEmpty() && timeoutQueue.peek().getUntil() < now) {
                            timeoutQueue.peek().cancel();
                        }
                    }
                }
                // Thread.interrupted clears the flag as it reads it. Returning falls through to
                // finally, which closes the selector.
                if (Thread.interrupted()) {
                    return;
                }
                Iterator<SelectionKey> iter = selector.selectedKeys().iterator();
                while (iter.hasNext()) {
                    final SelectionKey i = iter.next();
                    // The selector never clears its selected-key set, so a key left in it would be
                    // handled again after the next select.
                    iter.remove();
                    final Set<SelectorOperatorRegistration> operatorRegistrations = (Set) i.attachment();
                    try {
                        // Handlers are collected under the monitor but invoked after it is
                        // released, so a handler may register or cancel. The set makes a handler
                        // shared by two matching registrations run once per event.
                        final Set<SelectHandler> handlers = new HashSet<>();
                        synchronized (this) {
                            for (SelectorOperatorRegistration r : operatorRegistrations) {
                                // Example: a registration for OP_READ (1) matches readyOps 5 (read
                                // and write), since 1 & 5 is 1.
                                if ((r.getInterestOps() & i.readyOps()) != 0) {
                                    handlers.add(r.getSelectHandler());
                                }
                            }
                        }
                        handlers.forEach(h -> h.handle(i));
                    } catch (RuntimeException ex) {
                        handleUncaughtException(ex);
                    }
                }
            }
        } catch (IOException ex) {
            handleUncaughtException(ex);
        } finally {
            try {
                selector.close();
            } catch (IOException e) {
                handleUncaughtException(e);
            }
        }
    }

    public Registration registerUncaughtExceptionHandler(Thread.UncaughtExceptionHandler exceptionHandler) {
        return uncaughtExceptionHandlersRegistrationOperator.register(exceptionHandler);
    }

    private void enableRegistration(SelectorOperatorRegistration registration) throws ClosedChannelException {
        // Zero interest ops leave the channel unregistered with the selector; such a registration
        // matters only for its timeout.
        if (registration.getInterestOps() == 0)
            return;
        final SelectableChannel channel = registration.getChannel();
        Set<SelectorOperatorRegistration> channelsRegistrations = registrations.get(channel);
        if (channelsRegistrations == null) {
            channelsRegistrations = new HashSet<>();
            registrations.put(channel, channelsRegistrations);
        }
        channelsRegistrations.add(registration);
        try {
            channelsInterestedOps(channelsRegistrations, channel);
        } catch (ClosedChannelException e) {
            // The whole channel entry is dropped, not just this registration, and the exception
            // reaches the registerChannel caller.
            registrations.remove(channel);
            throw e;
        }
    }

    private void disableRegistration(SelectorOperatorRegistration registration) {
        // Removal from the queue comes before the zero-ops return, so zero-interest registrations
        // also stop timing out.
        timeoutQueue.remove(registration);
        if (registration.getInterestOps() == 0)
            return;
        final SelectableChannel channel = registration.getChannel();
        Set<SelectorOperatorRegistration> channelsRegistrations = registrations.get(channel);
        if (channelsRegistrations == null) {
            return;
        }
        channelsRegistrations.remove(registration);
        if (channelsRegistrations.isEmpty()) {
            registrations.remove(channel);
            // With no registrations left, the key stays registered but selects nothing, so a later
            // registerChannel on this channel can reuse it.
            channel.keyFor(selector).interestOps(0);
        } else {
            try {
                channelsInterestedOps(channelsRegistrations, channel);
            } catch (ClosedChannelException e) {
                LOGGER.log(Level.FINE, "ClosedChannelException", e);
            }
        }
    }

    private int channelsInterestedOps(Set<SelectorOperatorRegistration> channelsRegistrations, final SelectableChannel channel) throws ClosedChannelException {
        int interestedOps = 0;
        for (final SelectorOperatorRegistration i : channelsRegistrations) {
            interestedOps |= i.getInterestOps();
        }
        // Registering an already registered channel again updates its key's interest set and
        // attachment; for example OP_READ (1) and OP_WRITE (4) give 5.
        channel.register(selector, interestedOps, channelsRegistrations);
        return interestedOps;
    }

    private void handleUncaughtException(Throwable t) {
        LOGGER.log(Level.SEVERE, "Uncaught exception", t);
        // This takes the same monitor as the operator's cancel, so the handler list cannot change
        // during the loop. Each handler receives the current thread, normally this selector
        // thread.
        synchronized (uncaughtExceptionHandlersRegistrationOperator) {
            for (UncaughtExceptionHandler i : uncaughtExceptionHandlersRegistrationOperator.getRegisteredObjects()) {
                i.uncaughtException(Thread.currentThread(), t);
            }
        }
    }
}
