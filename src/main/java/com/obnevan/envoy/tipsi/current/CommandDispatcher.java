/*
 * Contract for sending a command message to an address with a timeout and getting back the id that
 * identifies that command, plus a way to stop the dispatcher.
 */
package com.obnevan.envoy.tipsi.current;

import com.obnevan.envoy.api.common.tipsi.message.CommandHeader;
import com.obnevan.envoy.api.common.tipsi.message.Message;
import com.obnevan.envoy.tipsi.current.address.NpapTipsiCommandId;
import com.obnevan.envoy.tipsi.current.address.NpapTipsiInetAddress;

import java.io.IOException;

public interface CommandDispatcher {
	public void shutdown();

	public NpapTipsiCommandId dispatchCommand(NpapTipsiInetAddress destination, Message<CommandHeader> command, long timeout) throws IOException, InterruptedException;
}
