/*
 * Builds IpMultiFamilyTrie instances from CIDR strings and checks longest-prefix lookup within
 * each address family, the normalisation and string form of InetAddressRange, and the inputs it
 * rejects. Lookups are turned into strings, with none for no match, so each case is one equality.
 */
package io.nortevel.agent.util;

import io.nortevel.agent.relocated.com.google.common.net.InetAddresses;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Whitelisted IP ranges, as WhitelistingService builds and queries them.
 */
class IpMultiFamilyTrieTest {

    private static IpMultiFamilyTrie trieOf(String... ranges) {
        IpMultiFamilyTrie trie = new IpMultiFamilyTrie();
        for (String r : ranges) {
            trie.add(InetAddressRange.forString(r));
        }
        return trie;
    }

    private static String lookup(IpMultiFamilyTrie trie, String ip) {
        // An absent result becomes the literal none.
        return trie.lookup(InetAddresses.forString(ip)).transform(String::valueOf).or("none");
    }

    @Test
    void findsTheMostSpecificRangeOfEachFamily() {
        // Nested IPv4 ranges /8 and /24, a bare IPv4 host and IPv6 ranges; bare addresses print as
        // /32 or /128.
        IpMultiFamilyTrie trie = trieOf("10.0.0.0/8", "10.1.2.0/24", "192.168.1.7", "2001:db8::/32", "::1");

        assertEquals("10.1.2.0/24", lookup(trie, "10.1.2.200"));
        assertEquals("10.0.0.0/8", lookup(trie, "10.200.0.1"));
        assertEquals("192.168.1.7/32", lookup(trie, "192.168.1.7"));
        assertEquals("2001:db8::/32", lookup(trie, "2001:db8:ffff::5"));
        assertEquals("::1/128", lookup(trie, "::1"));

        assertEquals("none", lookup(trie, "192.168.1.8"));
        assertEquals("none", lookup(trie, "11.0.0.1"));
        assertEquals("none", lookup(trie, "2001:db9::1"));
        // ::a00:1 holds the same bits as 10.0.0.1, but families do not mix
        assertEquals("none", lookup(trie, "::a00:1"));
    }

    @Test
    void hostBitsAreClearedAndZeroPrefixMatchesAll() {
        assertEquals("10.0.0.0/8", InetAddressRange.forString("10.1.2.3/8").toString());
        // An IPv4 /0 matches every IPv4 address but no IPv6 one.
        assertFalse(trieOf("0.0.0.0/0").lookup(InetAddresses.forString("::2")).isPresent());
        assertEquals("0.0.0.0/0", lookup(trieOf("0.0.0.0/0"), "8.8.4.4"));
    }

    @Test
    void badRangesAreRejected() {
        // Prefixes above 32 or 128, negative or non-numeric prefixes, a short address, a host name
        // and an empty string each throw IllegalArgumentException.
        for (String bad : new String[]{"10.0.0.0/33", "::/129", "10.0.0.0/-1", "10.0.0.0/x", "10.0.0", "host.example", ""}) {
            assertThrows(IllegalArgumentException.class, () -> InetAddressRange.forString(bad), bad);
        }
    }
}
