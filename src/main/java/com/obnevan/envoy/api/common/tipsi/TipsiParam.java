/*
 * Wraps a Tipsi command message, meaning a Message carrying a CommandHeader, as a Param whose
 * second type argument is a Message carrying a ResponseHeader.
 */
package com.obnevan.envoy.api.common.tipsi;

import com.obnevan.envoy.api.common.Param;
import com.obnevan.envoy.api.common.tipsi.message.CommandHeader;
import com.obnevan.envoy.api.common.tipsi.message.Message;
import com.obnevan.envoy.api.common.tipsi.message.ResponseHeader;

/**
 * Зарезервированный параметр для протокола Tipsi. Содержит в себе {@link Message}&lt;{@link CommandHeader}&gt;
 */
public final class TipsiParam extends Param<Message<CommandHeader>, Message<ResponseHeader>> {
    private static final long serialVersionUID = 1L;

    public TipsiParam(Message<CommandHeader> parameter) {
        super(parameter);
    }

    @Override
    public String toString() {
        // The message is printed through its own toString, and a null parameter shows as "null"
        // through string concatenation.
        return "TipsiParam{" +
               "parameter=" + parameter +
               '}';
    }
}
