/*
 * Builds a dispatcher on a freshly started SelectorOperator; the two-argument constructor binds an
 * ephemeral port, and calling shutdown on the result calls interruptAndJoin on that operator.
 */
package com.obnevan.envoy.tipsi.current;

import com.obnevan.envoy.tipsi.current.address.NpapTipsiCommandId;
import com.obnevan.envoy.tipsi.util.channels.SelectorOperator;

import java.io.IOException;

public class CommandDispatcherFactory {

	public static CommandDispatcher get(MessageReceiver<NpapTipsiCommandId> messageReceiver) throws IOException {
		final SelectorOperator selectorOperator = new SelectorOperator();
		selectorOperator.start();
		
		return new CommandDispatcherImpl(selectorOperator, messageReceiver);
	}
}
