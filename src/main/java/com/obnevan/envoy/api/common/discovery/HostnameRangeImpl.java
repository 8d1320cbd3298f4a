package com.obnevan.envoy.api.common.discovery;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;

/**
 * AddressRange implementation used for applying requests by their hostname.
 * As a {@link String}, hostname will be checked only by exact match or its presence in backing collection in case of calling {@link #contains(String)}.
 */
public final class HostnameRangeImpl implements AddressRange {

    private static final long serialVersionUID = 1L;

    private final Collection<String> hosts;

    /**
     * Copies into a HashSet, so duplicates collapse, size counts distinct hosts, and iteration
     * order is unspecified. Later changes to the caller's collection are not seen. Matching is
     * exact and case-sensitive, with no name resolution.
     */
    public HostnameRangeImpl(Collection<String> hosts) {
        this.hosts = new HashSet<>(hosts);
    }

    @Override
    public boolean contains(String address) {
        return hosts.contains(address);
    }

    @Override
    public int size() {
        return hosts.size();
    }

    @Override
    public Iterator<String> iterator() {
        return hosts.iterator();
    }

    @Override
    public String toString() {
        return "HostnameRangeImpl{" +
                "hosts=" + hosts +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HostnameRangeImpl that = (HostnameRangeImpl) o;
        return Objects.equals(hosts, that.hosts);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hosts);
    }
}
