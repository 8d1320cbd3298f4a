/*
 * Header for messages addressed to the printer. It adds a no-operation flag, a destination
 * (component or logical unit) and a reply-required flag to the command-or-LU byte kept by
 * MessageHeader. All fields are final, and equality and hashing cover the inherited byte as well
 * as all three fields.
 */
package com.obnevan.envoy.api.common.tipsi.message;

import java.util.Objects;

/**
 * Командный байт tipsi-сообщений, когда получатель - принтер
 */
public final class CommandHeader extends MessageHeader {
    private static final long serialVersionUID = 1L;

    private final boolean noOperation;
    private final SourceOrDestination destination;
    private final boolean replyRequired;

    /**
     * commandOrLu is passed to MessageHeader unchanged. destination may be null, since equals and
     * hashCode compare it through Objects.
     */
    public CommandHeader(boolean noOperation, SourceOrDestination destination, boolean replyRequired, byte commandOrLu) {
        super(commandOrLu);
        this.noOperation = noOperation;
        this.destination = destination;
        this.replyRequired = replyRequired;
    }

    public final boolean getNoOperation() {
        return noOperation;
    }

    public final SourceOrDestination getDestination() {
        return destination;
    }

    public final boolean getReplyRequired() {
        return replyRequired;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class test keeps a CommandHeader from ever equalling a MessageHeader or a
        // ResponseHeader that holds the same byte.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        CommandHeader that = (CommandHeader) o;
        return Objects.equals(noOperation, that.noOperation) && Objects.equals(replyRequired, that.replyRequired) && Objects.equals(destination, that.destination);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), noOperation, destination, replyRequired);
    }
}
