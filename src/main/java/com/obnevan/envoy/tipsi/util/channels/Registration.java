/*
 * Handle whose single method undoes a registration made elsewhere.
 */
package com.obnevan.envoy.tipsi.util.channels;

@FunctionalInterface
public interface Registration {

    void cancel();
}
