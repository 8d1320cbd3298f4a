/*
 * Keeps registered objects in a map keyed by a fresh handle per register call, so registering the
 * same object twice yields two independent entries. Registering stores the entry under this
 * operator's monitor and then notifies the handler outside it. Cancelling removes the entry and
 * notifies the handler while still holding the monitor. Callers that iterate the registered
 * objects lock the operator themselves, which keeps out concurrent register and cancel calls.
 */
package com.obnevan.envoy.tipsi.util.channels;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class RegistrationOperatorImpl<T> implements RegistrationOperator<T> {

    protected class RegistrationImpl implements Registration {

        @Override
        public void cancel() {
            synchronized (RegistrationOperatorImpl.this) {
                // A second cancel finds no entry and returns without calling onCancel again, so
                // the handler sees each cancel at most once.
                if (!registeredObjects.containsKey(this)) {
                    return;
                }
                final T object = registeredObjects.remove(this);
                handler.onCancel(RegistrationOperatorImpl.this, this, object);
            }
        }
    }

    public static interface RegistrationHandler<T> {

        void onRegister(RegistrationOperatorImpl<T> registrationOperator, Registration registration, T object);

        void onCancel(RegistrationOperatorImpl<T> registrationOperator, Registration registration, T object);
    }

    public static class RegistrationHandlerStub<T> implements RegistrationHandler<T> {

        @Override
        public void onRegister(RegistrationOperatorImpl<T> registrationOperator, Registration registration, T object) {}

        @Override
        public void onCancel(RegistrationOperatorImpl<T> registrationOperator, Registration registration, T object) {}
    }

    /**
     * Keys compare by identity, since RegistrationImpl overrides neither equals nor hashCode.
     */
    Map<RegistrationOperatorImpl<T>.RegistrationImpl, T> registeredObjects = new HashMap<>();
    RegistrationHandler<T> handler;

    public RegistrationOperatorImpl() {
        handler = new RegistrationHandlerStub<>();
    }

    public RegistrationOperatorImpl(RegistrationHandler<T> handler) {
        this.handler = handler;
    }

    @Override
    public Registration register(T t) {
        final RegistrationOperatorImpl<T>.RegistrationImpl registration = new RegistrationImpl();
        synchronized (this) {
            registeredObjects.put(registration, t);
        }
        // onRegister runs after the entry is visible and without the lock, whereas onCancel runs
        // while the lock is held.
        handler.onRegister(this, registration, t);
        return registration;
    }

    @Override
    public Collection<T> getRegisteredObjects() {
        // This is the map's live values view, so iterate it while synchronized on this operator,
        // the same monitor that register and cancel take.
        return registeredObjects.values();
    }
}
