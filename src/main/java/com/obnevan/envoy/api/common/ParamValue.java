package com.obnevan.envoy.api.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * Result of querying a {@link Param}; method {@link #getStatus()} returns status of the query.
 *
 * @see Param
 */
public class ParamValue<R> implements Serializable {

    private static final long serialVersionUID = 2L;

    /**
     * May be null under any status; getErrorValue and getUnsupportedValue always store null.
     */
    protected R value;
    protected ResponseStatus responseStatus;

    public ParamValue(R value, ResponseStatus responseStatus) {
        this.value = value;
        this.responseStatus = responseStatus;
    }

    /**
     * Get result value
     * @return result value, may be null
     * @see ResponseStatus
     */
    public final R getValue() {
        return value;
    }

    /**
     * Get result value or default value
     * @return result value, or default value if the result value is null
     * @see ResponseStatus
     */
    public final R getValue(R defaultValue) {
        return value != null ? value : defaultValue;
    }

    /**
     * Returns status of response
     * @return result status, one of the following:<br>
     *         - {@link ResponseStatus#OK}<br>
     *         - {@link ResponseStatus#NOT_SUPPORTED}<br>
     *         - {@link ResponseStatus#ERROR}<br>
     * @see ResponseStatus
     */
    public final ResponseStatus getStatus() {
        return responseStatus;
    }

    /**
     * Returning this keeps default serialization. It is protected so subclasses can override it to
     * substitute another object.
     */
    protected Object writeReplace() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match, so a subclass value never equals a plain ParamValue holding the same
        // value and status.
        if (o == null || getClass() != o.getClass()) return false;
        ParamValue<?> that = (ParamValue<?>) o;
        return Objects.equals(value, that.value) &&
                responseStatus == that.responseStatus;
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, responseStatus);
    }

    @Override
    public String toString() {
        // byte[] values print as text decoded with the platform default charset, not as an array
        // reference.
        return "ParamValue{" +
                "value=" + (value instanceof byte[] ? new String((byte[])value) : value) +
                ", responseStatus=" + responseStatus +
                '}';
    }
}
