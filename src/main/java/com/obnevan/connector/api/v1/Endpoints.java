/*
 * Path constants for the first API version; V1_PATH is "/connector/v1".
 */
package com.obnevan.connector.api.v1;

public final class Endpoints {

    public static final String VERSION_1 = "/v1";
    public static final String V1_PATH = "/connector" + VERSION_1;

    private Endpoints(){}

}
