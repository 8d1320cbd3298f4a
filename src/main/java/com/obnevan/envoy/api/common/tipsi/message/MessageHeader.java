/*
 * Base header that holds the single command-or-LU byte of a Tipsi message. It also defines
 * SourceOrDestination, which maps a boolean flag to a component or logical-unit target.
 */
package com.obnevan.envoy.api.common.tipsi.message;

import java.io.Serializable;
import java.util.Objects;

/**
 * Заголовок tipsi-сообщения - командный байт, представлен {@link #commandOrLu}
 */
public class MessageHeader implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum SourceOrDestination {
        COMPONENT, LOGICAL_UNIT;

        /**
         * true stands for COMPONENT and false for LOGICAL_UNIT. fromFlag is the exact inverse, so
         * fromFlag(x.asFlag()) returns x for both values.
         */
        public final boolean asFlag() {
            return this == SourceOrDestination.COMPONENT;
        }

        public static SourceOrDestination fromFlag(boolean flag) {
            return flag ? SourceOrDestination.COMPONENT : SourceOrDestination.LOGICAL_UNIT;
        }
    }

    private final byte commandOrLu;

    public MessageHeader(byte commandOrLu) {
        this.commandOrLu = commandOrLu;
    }

    public final byte getCommandOrLu() {
        return commandOrLu;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass keeps subclasses equal only to instances of their own type.
        if (o == null || getClass() != o.getClass()) return false;
        MessageHeader that = (MessageHeader) o;
        return Objects.equals(commandOrLu, that.commandOrLu);
    }

    @Override
    public int hashCode() {
        return Objects.hash(commandOrLu);
    }
}
