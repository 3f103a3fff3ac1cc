package io.nortevel.agent.util;

import io.nortevel.agent.relocated.com.google.common.base.Optional;

import java.net.InetAddress;

/**
 * Set of IPv4 and IPv6 address ranges (one binary trie per family) that finds the most specific
 * range holding an address. Not thread-safe: fill it, then share it for lookups only.
 */
public class IpMultiFamilyTrie {
    private final Node ipv4Root = new Node();
    private final Node ipv6Root = new Node();

    public void add(InetAddressRange range) {
        byte[] bytes = range.getNetworkBytes();
        Node node = rootFor(bytes);
        for (int i = 0; i < range.getPrefixLength(); i++) {
            int bit = bit(bytes, i);
            if (node.children[bit] == null) {
                node.children[bit] = new Node();
            }
            node = node.children[bit];
        }
        node.range = range;
    }

    /**
     * Returns the range with the longest prefix that holds the address, or absent. An IPv4
     * address is only looked up among the IPv4 ranges, an IPv6 one among the IPv6 ranges.
     */
    public Optional<InetAddressRange> lookup(InetAddress address) {
        byte[] bytes = address.getAddress();
        Node node = rootFor(bytes);
        InetAddressRange found = node.range;
        for (int i = 0; i < bytes.length * 8; i++) {
            node = node.children[bit(bytes, i)];
            if (node == null) {
                break;
            }
            if (node.range != null) {
                found = node.range;
            }
        }
        return Optional.fromNullable(found);
    }

    private Node rootFor(byte[] address) {
        return address.length == 4 ? ipv4Root : ipv6Root;
    }

    private static int bit(byte[] bytes, int index) {
        return (bytes[index / 8] >>> (7 - index % 8)) & 1;
    }

    private static final class Node {
        private final Node[] children = new Node[2];
        private InetAddressRange range;
    }
}
