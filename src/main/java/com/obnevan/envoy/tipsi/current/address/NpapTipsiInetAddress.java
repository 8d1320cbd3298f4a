/*
 * Names a printer by its UDP socket address together with a printer number byte. Equality and
 * hashing use both, so two printer numbers behind one address stay distinct.
 */
package com.obnevan.envoy.tipsi.current.address;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Objects;

public class NpapTipsiInetAddress implements Serializable {

	private static final long serialVersionUID = 1L;
	private final InetSocketAddress address;
	private final byte printerNumber;

	public NpapTipsiInetAddress(InetAddress address, byte printerNumber) {
		// With no port given, 9300 is used, which is the port CommandDispatcherImpl binds when
		// asked for its default port.
		this.address = new InetSocketAddress(address, 9300);
		this.printerNumber = printerNumber;
	}

	public NpapTipsiInetAddress(InetSocketAddress address, byte printerNumber) {
		// Kept exactly as given; handlePacket builds addresses this way from each datagram's
		// source.
		this.address = address;
		this.printerNumber = printerNumber;
	}

	public final InetAddress getAddress() {
		return address.getAddress();
	}

	public final byte getPrinterNumber() {
		return printerNumber;
	}

	public InetSocketAddress getInetSocketAddress() {
		return address;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		NpapTipsiInetAddress that = (NpapTipsiInetAddress) o;
		return Objects.equals(printerNumber, that.printerNumber) && Objects.equals(address, that.address);
	}

	@Override
	public int hashCode() {
		return Objects.hash(address, printerNumber);
	}
}
