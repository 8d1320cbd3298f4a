/*
 * Handle whose cancel() undoes an earlier listener registration.
 */
package com.obnevan.envoy.snmp.listener;

public interface Registration {
	void cancel();
}
