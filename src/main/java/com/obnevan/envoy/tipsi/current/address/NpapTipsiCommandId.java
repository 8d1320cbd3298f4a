package com.obnevan.envoy.tipsi.current.address;

import java.util.Objects;

/**
 * Identifies a command sent to a printer, so that its response can be matched to it.
 */
public final class NpapTipsiCommandId {

	private final NpapTipsiInetAddress address;
	private final int commandId;

	public NpapTipsiCommandId(NpapTipsiInetAddress address, int commandId) {
		this.address = address;
		this.commandId = commandId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		NpapTipsiCommandId that = (NpapTipsiCommandId) o;
		return commandId == that.commandId && Objects.equals(address, that.address);
	}

	@Override
	public int hashCode() {
		return Objects.hash(address, commandId);
	}
}
