/*
 * Callbacks for completed messages and for timeouts, each keyed by command id.
 */
package com.obnevan.envoy.tipsi.current;

import com.obnevan.envoy.api.common.tipsi.message.Message;

public interface MessageReceiver<C> {
	void receiveResponse(Message<?> message, C commandId);
	void handleTimeout(C commandId);
}
