/*
 * Decides whether a request is whitelisted, first by path prefix and then by client IP, and marks
 * the request when there is a match. Setters build new path sets and IP tries and swap them in
 * under a write lock, while process reads them under the read lock. This way each check sees one
 * consistent pair of lists and flag. When recordMetric is on, every match is also reported through
 * the callback as a "whitelisted" observation.
 */
package io.nortevel.agent.runner;

import io.nortevel.agent.metric.MetricObservation;
import io.nortevel.agent.relocated.com.google.common.base.Function;
import io.nortevel.agent.relocated.com.google.common.base.Predicates;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableSortedSet;
import io.nortevel.agent.relocated.com.google.common.collect.Iterables;
import io.nortevel.agent.relocated.com.google.common.net.InetAddresses;
import io.nortevel.agent.untyped.UntypedHttpServletRequest;
import io.nortevel.agent.util.InetAddressRange;
import io.nortevel.agent.util.IpMultiFamilyTrie;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.net.InetAddress;
import java.util.NavigableSet;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class WhitelistingService {
    private final Logger logger;

    public static final String WHITELIST_MATCH_ATTR = "io.nortevel.agent.whitelist_match";

    private final Function<MetricObservation, Void> reportMetricCallback;

    /**
     * Replaced as a whole and never modified in place, so readers holding the read lock always see
     * a complete trie.
     */
    private IpMultiFamilyTrie whitelistedIPs = new IpMultiFamilyTrie();

    /**
     * Kept sorted so process can scan only the entries that sort at or below the request URI.
     */
    private NavigableSet<String> whitelistedPaths = ImmutableSortedSet.of();

    private boolean recordMetric;
    private final ReentrantReadWriteLock.ReadLock readLock;
    private final ReentrantReadWriteLock.WriteLock writeLock;

    public WhitelistingService(Function<MetricObservation, Void> reportMetricCallback) {
        this.logger = LoggerFactory.get(this.getClass());
        this.reportMetricCallback = reportMetricCallback;

        ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        this.readLock = lock.readLock();
        this.writeLock = lock.writeLock();
    }

    public void process(UntypedHttpServletRequest request) {
        String key = null;
        String requestURI = request.getRequestURI();

        readLock.lock();
        try {
            // check paths
            String floor = null;
            // Walks the entries that sort at or below the URI, from the largest down, and takes
            // the first one that is a prefix. With paths {"/a", "/admin"} and URI "/admin/x",
            // "/admin" comes first and matches. With paths {"/a", "/ab"} and URI "/ac", "/ab" is
            // skipped and "/a" matches.
            for (String candidate : whitelistedPaths.headSet(requestURI, true).descendingSet()) {
                if (requestURI.startsWith(candidate)) {
                    floor = candidate;
                    break;
                }
            }
            if (floor != null) {
                key = floor;
                logger.debug("Request is whitelisted. Matched path: %s", key);

            } else {
                // check ips
                InetAddress addr = request.getInetAddress();
                if (addr != null && whitelistedIPs.lookup(addr).isPresent()) {
                    // The key is the address's canonical string form from InetAddresses, not the
                    // matched range.
                    key = InetAddresses.toAddrString(addr);
                    logger.debug("Request is whitelisted. Matched ip: %s", key);
                }
            }

            if (key != null) {
                RequestServiceProvider.setWhitelisted(request, key);
                logger.debug("set whitelisted, record metric = %b", recordMetric);
                // The metric callback runs while the read lock is still held.
                if (recordMetric) {
                    reportMetricCallback.apply(
                            new MetricObservation("whitelisted", key, 1)
                    );
                }
            }

        } finally {
            readLock.unlock();
        }

    }

    /**
     * Turns unparseable entries into null instead of letting the exception escape.
     */
    private static final Function<String, InetAddressRange> STRING_TO_RANGE_FUNC =
            new Function<String, InetAddressRange>() {
                @Override
                public InetAddressRange apply(String input) {
                    try {
                        return InetAddressRange.forString(input);
                    } catch (IllegalArgumentException iae) {
                        return null;
                    }
                }
            };

    public void setWhitelistedIPs(Iterable<String> whitelistedIPs) {

        // Invalid entries are dropped by the not-null filter, so one bad string does not block the
        // others. The lazy transform is evaluated during the loop below.
        Iterable<InetAddressRange> ranges = Iterables.filter(
                Iterables.transform(whitelistedIPs, STRING_TO_RANGE_FUNC),
                Predicates.notNull());
        // The trie is built before the lock is taken, so readers are blocked only for the
        // reference swap.
        IpMultiFamilyTrie trie = new IpMultiFamilyTrie();
        for (InetAddressRange r : ranges) {
            trie.add(r);
        }
        writeLock.lock();
        try {
            this.whitelistedIPs = trie;
        } finally {
            writeLock.unlock();
        }

    }

    public void setWhitelistedPaths(Iterable<String> whitelistedPaths) {
        writeLock.lock();
        try {
            // copyOf sorts the strings and collapses duplicates, and it rejects null elements.
            this.whitelistedPaths = ImmutableSortedSet.copyOf(whitelistedPaths);
        } finally {
            writeLock.unlock();

        }
    }

    public void clearWhitelist() {
        writeLock.lock();
        try {
            // Both lists are emptied under one lock, so no check can see one of them cleared and
            // the other still set.
            this.whitelistedIPs = new IpMultiFamilyTrie();
            this.whitelistedPaths = ImmutableSortedSet.of();
        } finally {
            writeLock.unlock();

        }
    }

    public void setRecordMetric(boolean recordMetric) {
        writeLock.lock();
        try {
            this.recordMetric = recordMetric;
        } finally {
            writeLock.unlock();
        }
    }


}
