package com.obnevan.keyutil;

/**
 * Address and port that a key encodes.
 */
public final class AddressInfo {

    private final String ipAddress;
    private final int port;

    public AddressInfo(String ipAddress, int port) {
        this.ipAddress = ipAddress;
        this.port = port;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public int getPort() {
        return port;
    }

    public String getUrlString() {
        return "http://" + ipAddress + ":" + port;
    }
}
