package com.obnevan.envoy.api.common;

/**
 * Possible statuses of a requested parameter value (see {@link ParamValue})<br>
 * <ul>
 *     <li>{@link #OK}: Value for this parameter has been found</li>
 *     <li>{@link #NOT_SUPPORTED}: The parameter is not supported</li>
 *     <li>{@link #ERROR}: Information is missing for the requested parameter</li>
 * </ul>
 */
public enum ResponseStatus {
    /**
     * Enums serialize by name, so reordering is stream-safe but renaming is not.
     */
    OK,
    NOT_SUPPORTED,
    ERROR
}
