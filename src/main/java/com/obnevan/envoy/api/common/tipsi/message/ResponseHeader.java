/*
 * Header for messages sent by the printer. It adds to the inherited command-or-LU byte a source, a
 * reply-type flag, a command/data check result and a two-bit printer status. The nested enums turn
 * each coded field to and from its raw bits or flags, and equals and hashCode cover every field
 * plus the superclass byte.
 */
package com.obnevan.envoy.api.common.tipsi.message;

import java.util.Objects;

/**
 * Командный байт tipsi-сообщений, когда отправитель - принтер
 */
public final class ResponseHeader extends MessageHeader {
    /**
     * Folds three error bits into five outcomes. Its three getters give the flags back, and for
     * every constant fromFlags of those flags returns that same constant.
     */
    public enum CommandDataCheckType {
        NO_ERRORS_WERE_DETECTED, COMMAND_REJECTED, DATA_ERROR, COMMAND_ERROR, OTHER;

        public boolean getErrorFlag() {
            return this != NO_ERRORS_WERE_DETECTED;
        }

        public boolean getCommandErrorFlag() {
            return this == COMMAND_ERROR || this == OTHER;
        }
        public boolean getDataErrorFlag() {
            return this == DATA_ERROR || this == OTHER;
        }

        public static CommandDataCheckType fromFlags(boolean errorFlag, boolean commandErrorFlag, boolean dataErrorFlag) {
            // When errorFlag is false the other two flags are ignored, so fromFlags(false, true,
            // true) still gives NO_ERRORS_WERE_DETECTED.
            if (!errorFlag) {
                return NO_ERRORS_WERE_DETECTED;
            }
            // Trace: (true, true, false) gives COMMAND_ERROR, (true, false, true) gives
            // DATA_ERROR, (true, true, true) gives OTHER, and (true, false, false) gives
            // COMMAND_REJECTED.
            if (commandErrorFlag) {
                if (dataErrorFlag) {
                    return OTHER;
                } else {
                    return COMMAND_ERROR;
                }
            } else {
                if (dataErrorFlag) {
                    return DATA_ERROR;
                } else {
                    return COMMAND_REJECTED;
                }
            }
        }
    }

    /**
     * Each constant carries its two-bit code, and asFlag and fromFlag convert between that code
     * and the constant.
     */
    public enum PrinterStatus {
        PRINTER_IS_FINE((byte) 0b00), PRINTER_IS_STILL_OK((byte) 0b01), OPERATOR_REQUIRED((byte) 0b10), SERVICE_REQUIRED((byte) 0b11);

        private final byte flag;

        PrinterStatus(byte flag) {
            this.flag = flag;
        }

        public byte asFlag() {
            return flag;
        }
        
        public static PrinterStatus fromFlag(byte flag) {
            // The byte is sign-extended to an int, and & 0b11 keeps only the low two bits, so
            // (byte) 0b110 gives OPERATOR_REQUIRED and (byte) -1 gives SERVICE_REQUIRED.
            switch(flag & 0b11) {
                case 0b00:
                    return PRINTER_IS_FINE;
                case 0b01:
                    return PRINTER_IS_STILL_OK;
                case 0b10:
                    return OPERATOR_REQUIRED;
                case 0b11:
                    return SERVICE_REQUIRED;
                default:
                    return null;
            }
        }
    }

    private static final long serialVersionUID = 1L;

    private final SourceOrDestination source;
    private final boolean replyType;
    private final CommandDataCheckType commandDataCheck;
    private final PrinterStatus printerStatus;

    /**
     * The values are stored as given, and no check ties commandDataCheck or printerStatus to each
     * other or to the byte.
     */
    public ResponseHeader(SourceOrDestination source, boolean replyType, CommandDataCheckType commandDataCheck, PrinterStatus printerStatus, byte commandOrLu) {
        super(commandOrLu);
        this.source = source;
        this.replyType = replyType;
        this.commandDataCheck = commandDataCheck;
        this.printerStatus = printerStatus;
    }

    public final SourceOrDestination getSource() {
        return source;
    }

    public final boolean getReplyType() {
        return replyType;
    }

    public final CommandDataCheckType getCommandDataCheck() {
        return commandDataCheck;
    }

    public final PrinterStatus getPrinterStatus() {
        return printerStatus;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        ResponseHeader that = (ResponseHeader) o;
        // Any of the object fields may be null, because Objects.equals treats two nulls as equal.
        return Objects.equals(replyType, that.replyType) && Objects.equals(source, that.source) && Objects.equals(commandDataCheck, that.commandDataCheck) && Objects.equals(printerStatus, that.printerStatus);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), source, replyType, commandDataCheck, printerStatus);
    }
}
