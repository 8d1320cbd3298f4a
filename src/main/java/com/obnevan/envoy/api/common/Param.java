package com.obnevan.envoy.api.common;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

/**
 * Parameter identified by its name, with values represented by {@link ParamValue}.
 * @param <T> type of the parameter name (e.g. String for {@link ConfigParam})
 * @param <R> type of the parameter value
 * @see ConfigParam
 */
public abstract class Param<T, R> implements Serializable  {

    private static final long serialVersionUID = 2L;

    /**
     * Name of the parameter.
     */
    protected T parameter;

    /**
     * The name may be null or an array. Equals and hashCode use deep comparison, so array names
     * compare by content.
     */
    protected Param(T parameter) {
        this.parameter = parameter;
    }

    /**
     * Retrieves name of the param
     * @return name of the param
     */
    public final T getParameter() {
        return parameter;
    }

    /**
     * Single point where values are built. getValidValue, getErrorValue and getUnsupportedValue
     * are final and all call this, so subclasses override it to change the value type.
     */
    protected ParamValue<R> getParamValue(R result, ResponseStatus responseStatus) {
        return new ParamValue<>(result, responseStatus);
    }

    /**
     * Generates a value with status {@link ResponseStatus#OK}
     * @return new instance of {@link ParamValue}
     * @see ParamValue
     */
    public final ParamValue<R> getValidValue(R result) {
        return getParamValue(result, ResponseStatus.OK);
    }

    /**
     * Generates a value that indicates that requested information was not available
     * @return new instance of {@link ParamValue}
     * @see ParamValue
     */
    public final ParamValue<R> getErrorValue() {
        return getParamValue(null, ResponseStatus.ERROR);
    }

    /**
     * Generates a value that indicates that specified information is not supported
     * @return new instance of {@link ParamValue}
     * @see ParamValue
     */
    public final ParamValue<R> getUnsupportedValue() {
        return getParamValue(null, ResponseStatus.NOT_SUPPORTED);
    }

    /**
     * Extracts value of the param present in map
     * @return value of param, or the error value if the map did not contain a value for the param
     * @see ParamValue
     */
    public final ParamValue<R> get(Map<? extends Param,ParamValue> result) {
        // A missing key yields an ERROR value, never null. Callers cannot tell a missing entry
        // from a stored error value.
        ParamValue<R> value = result.get(this);
        return value != null ? value : getErrorValue();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so params of different subclasses never match,
        // even with the same name.
        if (o == null || getClass() != o.getClass()) return false;
        Param<?, ?> param = (Param<?, ?>) o;
        return Objects.deepEquals(parameter, param.parameter);
    }

    @Override
    public int hashCode() {
        // Wrapping the name keeps hashing consistent with deepEquals, including for array and null
        // names.
        return Arrays.deepHashCode(new Object[]{parameter});
    }
}
