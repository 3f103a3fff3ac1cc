package io.nortevel.agent.util;

import io.nortevel.agent.relocated.com.google.common.net.InetAddresses;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * A block of IPv4 or IPv6 addresses: a network address and a prefix length, e.g. 10.0.0.0/8. A
 * single address is the block of its full length (/32 or /128).
 */
public final class InetAddressRange {
    private final byte[] network;
    private final int prefixLength;

    private InetAddressRange(byte[] network, int prefixLength) {
        this.network = network;
        this.prefixLength = prefixLength;
    }

    /**
     * Parses an address ("192.168.1.4", "::1") or a CIDR block ("10.0.0.0/8", "2001:db8::/32").
     * The bits after the prefix are cleared, so "10.1.2.3/8" is 10.0.0.0/8. No DNS lookup is done.
     *
     * @throws IllegalArgumentException if the string is not an address or the prefix is not a
     *                                  number from 0 to the address length
     */
    public static InetAddressRange forString(String str) {
        int slash = str.indexOf('/');
        String addressPart = slash == -1 ? str : str.substring(0, slash);
        byte[] address = InetAddresses.forString(addressPart.trim()).getAddress();
        int bits = address.length * 8;

        int prefixLength = bits;
        if (slash != -1) {
            try {
                prefixLength = Integer.parseInt(str.substring(slash + 1).trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid prefix length in " + str, e);
            }
            if (prefixLength < 0 || prefixLength > bits) {
                throw new IllegalArgumentException("Prefix length out of range in " + str);
            }
        }

        for (int i = prefixLength; i < bits; i++) {
            address[i / 8] &= ~(0x80 >>> (i % 8));
        }
        return new InetAddressRange(address, prefixLength);
    }

    /**
     * The network address as bytes (4 for IPv4, 16 for IPv6); a copy.
     */
    byte[] getNetworkBytes() {
        return network.clone();
    }

    int getPrefixLength() {
        return prefixLength;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof InetAddressRange)) {
            return false;
        }
        InetAddressRange other = (InetAddressRange) o;
        return prefixLength == other.prefixLength && Arrays.equals(network, other.network);
    }

    @Override
    public int hashCode() {
        return 31 * Arrays.hashCode(network) + prefixLength;
    }

    @Override
    public String toString() {
        try {
            return InetAddresses.toAddrString(InetAddress.getByAddress(network)) + "/" + prefixLength;
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }
}
