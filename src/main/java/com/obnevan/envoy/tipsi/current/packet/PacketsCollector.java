/*
 * Keeps one MessageBuilder per command ID, so packets of several messages can be interleaved. A
 * builder is created on the first packet for an ID and dropped once it returns a complete message.
 */
package com.obnevan.envoy.tipsi.current.packet;

import com.obnevan.envoy.api.common.tipsi.message.Message;

import java.util.HashMap;
import java.util.Map;

public class PacketsCollector<C> {

    private Map<C, MessageBuilder> builders;

    public PacketsCollector() {
        builders = new HashMap<C, MessageBuilder>();
    }

    public Message<?> handlePartialMessage(C commandId, Packet<?> packet) {
        MessageBuilder builder = builders.get(commandId);
        if (builder == null) {
            builder = new MessageBuilder();
            builders.put(commandId, builder);
        }
        Message<?> message = builder.put(packet);
        if (message != null) {
            builders.remove(commandId);
        }
        return message;
    }

}
