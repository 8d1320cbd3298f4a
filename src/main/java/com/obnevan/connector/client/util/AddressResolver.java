/*
 * Lists this machine's IPv4 addresses on interfaces that are up and are not loopback,
 * point-to-point or virtual. Both public methods apply the same interface filter. One turns each
 * address into its network in CIDR form, and the other joins addresses and host names into a
 * two-entry map. Any failure is logged and gives an empty set or map instead of propagating,
 * including a SocketException that the filter rethrows.
 */
package com.obnevan.connector.client.util;

import com.google.common.collect.ImmutableMap;
import com.google.common.net.InetAddresses;
import com.google.common.primitives.Ints;
import com.obnevan.connector.api.v1.Constants;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public final class AddressResolver {
    private static final Logger LOGGER = Logger.getLogger(AddressResolver.class.getName());

    private AddressResolver() {
    }

    public static Set<String> getAddresses() {
        try {
            return Collections.list(NetworkInterface.getNetworkInterfaces())
                    .stream()
                    .filter(AddressResolver::isValid)
                    .flatMap(i -> i.getInterfaceAddresses().stream())
                    .filter(i -> i.getAddress() instanceof Inet4Address)
                    .map(AddressResolver::getAddressAsString)
                    .collect(Collectors.toSet());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception resolving local address", e);
            return Collections.emptySet();
        }
    }

    /**
     * With no matching interfaces the map still has both keys, each mapped to an empty string.
     * Duplicates are removed from the IP list and the host-name list separately, so the two comma
     * lists need not line up position by position.
     */
    public static Map<String, String> getLocalAddresses() {
        try {
            List<Inet4Address> addresses = Collections.list(NetworkInterface.getNetworkInterfaces())
                    .stream()
                    .filter(AddressResolver::isValid)
                    .flatMap(i -> i.getInterfaceAddresses().stream())
                    .filter(i -> i.getAddress() instanceof Inet4Address)
                    .map(i -> (Inet4Address) i.getAddress())
                    .collect(Collectors.toList());

            String ips = addresses
                    .stream()
                    .map(Inet4Address::getHostAddress)
                    .distinct()
                    .collect(Collectors.joining(","));
            String hostNames = addresses
                    .stream()
                    .map(InetAddress::getHostName)
                    .distinct()
                    .collect(Collectors.joining(","));

            return ImmutableMap.of(Constants.AGENT_HOSTNAME, hostNames,
                    Constants.AGENT_IP, ips);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception resolving local address", e);
            return Collections.emptyMap();
        }

    }

    private static boolean isValid(NetworkInterface i) {
        try {
            return !i.isLoopback() &&
                    !i.isPointToPoint() &&
                    !i.isVirtual() &&
                    i.isUp();
        } catch (SocketException e) {
            // Wrapped as unchecked so it can leave the stream lambda; the callers' catch blocks
            // then turn it into an empty result.
            throw new RuntimeException(e);
        }
    }

    private static String getAddressAsString(InterfaceAddress address) {
        short networkPrefixLength = address.getNetworkPrefixLength();
        int currentAddress = Ints.fromByteArray(address.getAddress().getAddress());
        // shift on a long so that a /32 prefix yields a full mask
        int mask = ~(int) (0xffffffffL >>> networkPrefixLength);
        String network = InetAddresses.fromInteger(currentAddress & mask).getHostAddress();
        return network + "/" + networkPrefixLength;
    }
}
