/*
 * Collects out-of-order packets per command ID, but only for IDs opened with startCollecting; the
 * returned Registration closes collection again. Map access is synchronized on the collector,
 * including inside cancel.
 */
package com.obnevan.envoy.tipsi.current.packet;

import com.obnevan.envoy.api.common.tipsi.message.Message;
import com.obnevan.envoy.tipsi.util.channels.Registration;
import com.obnevan.envoy.tipsi.util.channels.RegistrationOperator;
import com.obnevan.envoy.tipsi.util.channels.RegistrationOperatorImpl;

import java.util.HashMap;
import java.util.Map;

public class UnsortedPacketsCollector<C> {

    private Map<C, UnsortedMessageBuilder> builders;
    private final RegistrationOperator<C> commandIds;

    public UnsortedPacketsCollector() {
        builders = new HashMap<C, UnsortedMessageBuilder>();
        commandIds = new RegistrationOperatorImpl<C>();
    }

    public synchronized Message<?> handlePartialMessage(C commandId, Packet<?> packet, short packetIndex) {
        // Packets for an ID that is not being collected, or whose message has already completed,
        // are dropped with a null result.
        if (!builders.containsKey(commandId)) {
            return null;
        }
        final UnsortedMessageBuilder builder = builders.get(commandId);
        final Message<?> message = builder.put(packetIndex, packet);
        if (message != null) {
            builders.remove(commandId);
        }
        return message;
    }

    public final synchronized Registration startCollecting(final C commandId) {
        // Starting again for the same ID replaces its builder and discards any parts gathered so
        // far.
        builders.put(commandId, new UnsortedMessageBuilder());
        return new Registration() {
            // This initializer runs when the registration object is built, inside this
            // synchronized method.
            Registration parent = commandIds.register(commandId);

            @Override
            public void cancel()
            {
                synchronized (UnsortedPacketsCollector.this) {
                    builders.remove(commandId);
                    parent.cancel();
                }
            }
        };
    }
}
