package io.nortevel.agent.session.action;

import io.nortevel.agent.relocated.com.google.common.base.MoreObjects;
import io.nortevel.agent.relocated.com.google.common.base.Optional;
import io.nortevel.agent.relocated.com.google.common.base.Preconditions;
import io.nortevel.agent.util.InetAddressRange;
import io.nortevel.agent.util.IpMultiFamilyTrie;
import io.nortevel.agent.util.JvmTime;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The security actions of one actions pack, filled by {@link Action#configure} and then queried
 * by request threads. IP actions hold address ranges (single IPs or CIDR blocks, v4 or v6); user
 * actions are keyed by the user's identity. An entry stops matching once it has expired and is
 * then dropped.
 */
public class ActionRepository implements ActionQuerier {
    private final Logger logger = LoggerFactory.get(getClass());

    private final JvmTime jvmTime;

    /**
     * One entry per IP action, with the ranges it covers.
     */
    private final List<IpEntry> ipEntries = new CopyOnWriteArrayList<>();

    private final UserBasedStore<AbstractActionData> users;

    public ActionRepository(JvmTime jvmTime) {
        Preconditions.checkArgument(jvmTime != null);
        this.jvmTime = jvmTime;
        this.users = new UserBasedStore<>(jvmTime);
    }

    /**
     * @param durationSeconds negative for a permanent action
     * @return the expiry of an action starting now
     */
    public long expiryMillis(int durationSeconds) {
        if (durationSeconds < 0) {
            return Long.MAX_VALUE;
        }
        return jvmTime.currentTimeMillis() + durationSeconds * 1000L;
    }

    /**
     * @param ipsOrCidrs addresses or CIDR blocks, like "10.0.0.1" or "2001:db8::/32"
     * @throws IllegalArgumentException if one of them is neither
     */
    public void addIpAction(Iterable<String> ipsOrCidrs, AbstractActionData data) {
        Preconditions.checkArgument(data != null);
        IpMultiFamilyTrie ranges = new IpMultiFamilyTrie();
        for (String ipOrCidr : ipsOrCidrs) {
            ranges.add(InetAddressRange.forString(ipOrCidr));
        }
        logger.info("add %s for %s", data, ipsOrCidrs);
        ipEntries.add(new IpEntry(ranges, data));
    }

    public void addUserAction(Map<String, String> userProperties, AbstractActionData data) {
        logger.info("add %s for user %s", data, userProperties);
        users.add(userProperties, data);
    }

    /**
     * A block wins over a redirect when both cover the address.
     */
    @Override
    public Optional<AbstractActionData> lookupInetAddress(InetAddress address) {
        Preconditions.checkArgument(address != null);
        AbstractActionData redirect = null;
        long now = jvmTime.currentTimeMillis();
        for (IpEntry entry : ipEntries) {
            if (!entry.ranges.lookup(address).isPresent()) {
                continue;
            }
            if (isExpired(entry.data, now)) {
                ipEntries.remove(entry);
                continue;
            }
            if (entry.data instanceof BlockActionData) {
                return Optional.of(entry.data);
            }
            if (redirect == null) {
                redirect = entry.data;
            }
        }
        return Optional.fromNullable(redirect);
    }

    @Override
    public Optional<AbstractActionData> lookupUser(Map<String, String> userProperties) {
        return users.lookup(userProperties);
    }

    @Override
    public int getNumberOfEntries() {
        return ipEntries.size() + users.size();
    }

    private static boolean isExpired(Expirable expirable, long now) {
        long expiry = expirable.getExpiryMillis();
        return expiry != Long.MAX_VALUE && expiry < now;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("ipEntries", ipEntries.size())
                .add("users", users.size())
                .toString();
    }

    private static final class IpEntry {
        private final IpMultiFamilyTrie ranges;
        private final AbstractActionData data;

        private IpEntry(IpMultiFamilyTrie ranges, AbstractActionData data) {
            this.ranges = ranges;
            this.data = data;
        }
    }
}
