/*
 * Fetches each requested parameter by sending it as a command through a CommandDispatcher, then
 * blocks the calling thread until the matching response arrives or the timeout passes. Pending
 * requests are CommandIdHolder objects kept in two weak maps: mutexes maps each holder to a weak
 * reference to itself, and results stores its response. The requesting thread registers its holder
 * under mutex and then waits on the holder's monitor. The inner receiver finds the holder by
 * command ID under the same mutex, then stores the response and notifies under the holder's
 * monitor.
 */
package com.obnevan.envoy.tipsi;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.obnevan.envoy.api.client.Connector;
import com.obnevan.envoy.api.client.ConnectorResult;
import com.obnevan.envoy.api.client.HostnameResolver;
import com.obnevan.envoy.api.common.ConfigParam;
import com.obnevan.envoy.api.common.Param;
import com.obnevan.envoy.api.common.ParamValue;
import com.obnevan.envoy.api.common.tipsi.TipsiParam;
import com.obnevan.envoy.api.common.tipsi.message.CommandHeader;
import com.obnevan.envoy.api.common.tipsi.message.Message;
import com.obnevan.envoy.api.common.tipsi.message.ResponseHeader;
import com.obnevan.envoy.tipsi.current.CommandDispatcher;
import com.obnevan.envoy.tipsi.current.CommandDispatcherFactory;
import com.obnevan.envoy.tipsi.current.MessageReceiver;
import com.obnevan.envoy.tipsi.current.address.NpapTipsiCommandId;
import com.obnevan.envoy.tipsi.current.address.NpapTipsiInetAddress;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.nio.channels.ClosedChannelException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class TipsiConnector implements Connector<Message<CommandHeader>, Message<ResponseHeader>> {
	private static final Logger LOGGER = Logger.getLogger(TipsiConnector.class.getName());
	/**
	 * Wait limit in milliseconds, used when the config has no TIPSI_TIMEOUT.
	 */
	private static final Long DEFAULT_TIMEOUT = 15000L;

	private CommandDispatcher commandDispatcher;
	private final Object mutex = new Object();
	/**
	 * Weak keys let an entry vanish once the requesting thread drops its holder. The value is a
	 * weak reference so it does not keep its own key alive.
	 */
	private final Map<CommandIdHolder<NpapTipsiCommandId>, WeakReference<CommandIdHolder<NpapTipsiCommandId>>> mutexes = Collections.synchronizedMap(new WeakHashMap<>());
	private final Map<CommandIdHolder<NpapTipsiCommandId>, Message<ResponseHeader>> results = Collections.synchronizedMap(new WeakHashMap<>());

	TipsiConnector() {
		this.init();
	}

	/**
	 * Also runs again after a ClosedChannelException to replace the dispatcher. An IOException
	 * here is rethrown unchecked, so construction fails.
	 */
	private void init() {
		MessageReceiver<NpapTipsiCommandId> messageReceiver = new TipsiMessageReceiver();
		try {
			this.commandDispatcher = CommandDispatcherFactory.get(messageReceiver);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public Collection<Param<Message<CommandHeader>, Message<ResponseHeader>>> getSupported(Collection<Param> params) {
		// Keeps only TipsiParam instances and collapses duplicates into a set.
		return ImmutableSet.copyOf(params)
				.stream()
				.filter(TipsiParam.class::isInstance)
				.map(TipsiParam.class::cast)
				.collect(Collectors.toSet());
	}

	@Override
	public ConnectorResult<Message<CommandHeader>, Message<ResponseHeader>> retrieveParameters(Collection<? extends Param<Message<CommandHeader>, Message<ResponseHeader>>> params, Map<ConfigParam, ParamValue> configParams) {
		// Parameters are fetched one after another in the stream below, each waiting up to the
		// full timeout, and the host is resolved again for every parameter.
		Long timeout = ConfigParam.TIPSI_TIMEOUT.get(configParams).getValue(DEFAULT_TIMEOUT);
		String address = HostnameResolver.getFromConfig(configParams);

		// Collectors.toMap throws IllegalStateException if two requested parameters are equal.
		ImmutableMap<Param<Message<CommandHeader>, Message<ResponseHeader>>, ParamValue<Message<ResponseHeader>>> result = ImmutableMap.copyOf(params.stream()
				.collect(Collectors.toMap(param -> param, param -> retrieveParam(address, timeout, param))));

		return new ConnectorResult<>(result, ImmutableMap.of());
	}

	@Override
	public void shutdown() {
		commandDispatcher.shutdown();
	}

	private ParamValue<Message<ResponseHeader>> retrieveParam(String address, Long timeout, Param<Message<CommandHeader>, Message<ResponseHeader>> param) {
		try {
			CommandIdHolder<NpapTipsiCommandId> commandIdHolder;
			synchronized (mutex) {
				// Dispatch and registration happen under mutex, and the receiver looks up under
				// the same lock. A response arriving before put completes therefore waits instead
				// of being dropped as unknown.
				commandIdHolder = new CommandIdHolder<>(commandDispatcher.dispatchCommand(new NpapTipsiInetAddress(InetAddress.getByName(address), (byte) 1), param.getParameter(), timeout));

				mutexes.put(commandIdHolder, new WeakReference<>(commandIdHolder));
			}

			synchronized (commandIdHolder) {
				try {
					// The response may already have been stored between leaving mutex and locking
					// the holder; checking first avoids waiting out the timeout for a notify that
					// already happened. A timeout of 0 makes wait block with no limit.
					if (!results.containsKey(commandIdHolder)) {
						commandIdHolder.wait(timeout);
					}
				} finally {
					// Deregistering in finally means a response that arrives after the wait finds
					// no holder and is discarded.
					mutexes.remove(commandIdHolder);
				}
			}

			// With no stored response, for example after a timeout, the error value below is
			// returned.
			if (results.get(commandIdHolder) != null) {
				return param.getValidValue(results.get(commandIdHolder));
			}
		} catch (ClosedChannelException e) {
			// A closed channel rebuilds the dispatcher for later calls, but this parameter still
			// gets the error value.
			commandDispatcher.shutdown();
			init();
			LOGGER.log(Level.SEVERE, "Exception during parameters retrieval", e);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception during parameters retrieval", e);
		}
		return param.getErrorValue();
	}

	/**
	 * Equality by command ID lets the receiver find a pending entry with a freshly built holder.
	 * The stored weak reference then yields the original instance that the requesting thread waits
	 * on.
	 */
	private static class CommandIdHolder<C> {
		private final C commandId;

		public CommandIdHolder(C commandId) {this.commandId = commandId;}

		@Override
		public boolean equals(Object o) {
			if (this == o) { return true; }
			if (o == null || getClass() != o.getClass()) { return false; }
			CommandIdHolder<?> that = (CommandIdHolder<?>) o;
			return Objects.equals(commandId, that.commandId);
		}

		@Override
		public int hashCode() {
			return Objects.hash(commandId);
		}
	}

	private class TipsiMessageReceiver implements MessageReceiver<NpapTipsiCommandId> {
		@Override
		public void receiveResponse(Message<?> message, NpapTipsiCommandId commandId) {
			WeakReference<CommandIdHolder<NpapTipsiCommandId>> holderReference;
			synchronized (mutex) {
				holderReference = mutexes.get(new CommandIdHolder<>(commandId));
			}
			// No entry means the request has already finished waiting, so the response is dropped.
			if (holderReference == null) {
				return;
			}
			CommandIdHolder<NpapTipsiCommandId> holder = holderReference.get();
			if (holder == null) {
				return;
			}
			// Storing and notifying under the holder's monitor pairs with the requester's
			// check-then-wait, so the notify cannot fall between that check and the wait.
			synchronized (holder) {
				TipsiConnector.this.results.put(holder, (Message<ResponseHeader>) message);
				holder.notifyAll();
			}
		}

		@Override
		public void handleTimeout(NpapTipsiCommandId commandId) {

		}
	}
}
