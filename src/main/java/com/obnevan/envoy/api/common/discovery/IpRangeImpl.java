package com.obnevan.envoy.api.common.discovery;

import com.google.common.net.InetAddresses;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * AddressRange implementation used for applying requests by their IP addresses.
 * An address is contained if it lies in the range between the {@link #first} and the {@link #last} address, both inclusive.
 */
public final class IpRangeImpl implements AddressRange {

    private static final long serialVersionUID = 1L;
    private final int first;
    private final int last;

    /**
     * Creates IP address range, using one address as a beginning of the range and another - its end
     * @param first IP address of first address to be included, inclusive.
     * @param last IP address of last address to be included, inclusive.
     * @throws UnknownHostException see {@link InetAddress#getByName(String)}
     */
    public IpRangeImpl(String first, String last) throws UnknownHostException {
        // getByName resolves hostnames, so construction may do a DNS lookup. coerceToInteger
        // reduces IPv6 addresses to a 32-bit value that getFirst and getLast cannot turn back into
        // the original.
        this.first = InetAddresses.coerceToInteger(InetAddress.getByName(first));
        this.last = InetAddresses.coerceToInteger(InetAddress.getByName(last));
    }

    public String getFirst() {
        return InetAddresses.fromInteger(first).getHostAddress();
    }

    public String getLast() {
        return InetAddresses.fromInteger(last).getHostAddress();
    }

    @Override
    public boolean contains(String address) {
        try {
            int intAddress = InetAddresses.coerceToInteger(InetAddress.getByName(address));
            return Integer.compareUnsigned(intAddress, first) >= 0 && Integer.compareUnsigned(intAddress, last) <= 0;
        }
        catch (UnknownHostException ignored) {
            // Names that cannot be resolved count as outside the range.
            return false;
        }
    }

    @Override
    public int size() {
        return last - first + 1;
    }

    @Override
    public Iterator<String> iterator() {
        return new AddressIterator();
    }

    @Override
    public String toString() {
        return "IpRangeImpl{" +
                "first=" + getFirst() +
                ", last=" + getLast() +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IpRangeImpl that = (IpRangeImpl) o;
        return Objects.equals(first, that.first) &&
                Objects.equals(last, that.last);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, last);
    }

    private class AddressIterator implements Iterator<String> {

        long current = Integer.toUnsignedLong(first) - 1;

        @Override
        public boolean hasNext() {
            return current < Integer.toUnsignedLong(last);
        }

        @Override
        public String next() {
            if (!hasNext()) throw new NoSuchElementException();
            current += 1;
            // The int cast keeps the low 32 bits, which is the unsigned address.
            return InetAddresses.fromInteger((int) current).getHostAddress();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
