/*
 * Contract for registering objects, where each call returns a handle that removes that object
 * again.
 */
package com.obnevan.envoy.tipsi.util.channels;

import java.util.Collection;

public interface RegistrationOperator<T> {

    Registration register(T t);

    Collection<T> getRegisteredObjects();
}
