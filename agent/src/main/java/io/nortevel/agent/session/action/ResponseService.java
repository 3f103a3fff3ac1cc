/*
 * Keeps time-limited block and redirect entries for IP addresses and block entries for users, and
 * turns them into a per-request ResponseAction. Callers get an Actor for an IP or a user. The
 * actor's block, redirect, unblock and unRedirect write to or remove from the shared maps through
 * doAddAction, keyed by a normalized IP string or a sorted user key. getApplicableAction reads
 * those maps through getAndCleanActionData, which drops an entry it finds expired, and returns a
 * ResponseAction whose applyTo blocks or redirects the HTTP response and reports what was done.
 * discardExpired sweeps all three maps at once, and clear empties them.
 */
package io.nortevel.agent.session.action;

import io.nortevel.agent.HookPoints;
import io.nortevel.agent.event.DeferredRequestEventSubmitter;
import io.nortevel.agent.framework.HttpReqContext;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;
import io.nortevel.agent.relocated.com.google.common.base.MoreObjects;
import io.nortevel.agent.relocated.com.google.common.base.Objects;
import io.nortevel.agent.relocated.com.google.common.base.Preconditions;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.relocated.com.google.common.collect.Lists;
import io.nortevel.agent.relocated.com.google.common.collect.Maps;
import io.nortevel.agent.relocated.com.google.common.net.InetAddresses;
import io.nortevel.agent.relocated.com.google.common.primitives.Ints;
import io.nortevel.agent.session.DeferredRequestEventSubmitterProducer;
import io.nortevel.agent.util.InetAddressRange;
import io.nortevel.agent.util.IpMultiFamilyTrie;
import io.nortevel.agent.util.JvmTime;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ResponseService {

    /**
     * Cap on entries per map, checked in doAddAction; once a map holds 1000 entries, a further add
     * is logged and dropped, even for a key already present.
     */
    private static final int MAX_SIZE = 1000;
    private final JvmTime time;
    /**
     * Keyed by normalized address text, optionally with a "/bits" suffix as built in IpActor; a
     * key with a mask can match every address in that range during lookup.
     */
    private final Map<String, ActionData> blockedIps;
    /**
     * Values are RedirectActionData, which carry the target URL along with the id and timeout.
     */
    private final Map<String, RedirectActionData> redirectIPs;
    /**
     * Keyed by userKey(user) or by the key passed to actorForUser(String); lookups match the key
     * exactly.
     */
    private final Map<String, ActionData> blockedUsers;
    private final Logger logger = LoggerFactory.get(ResponseService.class);

    public ResponseService(JvmTime time) {
        // The clock is required because every timeout computation and expiry check goes through
        // it.
        Preconditions.checkArgument(time != null);
        this.time = time;
        this.blockedIps = Maps.newHashMap();
        this.redirectIPs = Maps.newHashMap();
        this.blockedUsers = Maps.newHashMap();
    }

    public void clear() {
        blockedIps.clear();
        redirectIPs.clear();
        blockedUsers.clear();
    }

    /**
     * Sweeps every entry, while getApplicableAction only removes the single expired entry it
     * happens to look up.
     */
    public void discardExpired(){
        discardExpired(blockedIps);
        discardExpired(redirectIPs);
        discardExpired(blockedUsers);
    }

    /**
     * Collects keys first and removes them after the loop, since removing from a HashMap while
     * iterating its entry set would throw ConcurrentModificationException. An entry is swept once
     * its timeout is at or before now; permanent entries hold Long.MAX_VALUE and are kept.
     */
    private <T extends ActionData> void discardExpired(Map<String, T> map) {
        final List<String> toRemove = Lists.newArrayList();
        for (Map.Entry<String, T> entry : map.entrySet()) {
            if (entry.getValue().getTimeoutMillis() <= time.currentTimeMillis()) {
                toRemove.add(entry.getKey());
            }
        }
        for (String ip : toRemove) {
            map.remove(ip);
        }
    }

    /**
     * IpActor parses and normalizes the address here, so a malformed address or mask throws
     * IllegalArgumentException from this call.
     */
    public Actor actorForIp(String ip){
        return new IpActor(ip);
    }

    public Actor actorForUser(Map<String,String> user){
        return new UserActor(user);
    }

    /**
     * Uses a precomputed key with an empty user map, so a block reported through this actor
     * carries no user attributes.
     */
    public Actor actorForUser(String key){
        return new UserActor(key, ImmutableMap.<String,String>of());
    }

    /**
     * Returns the map's live key view: later adds and removals show through it, and removing from
     * the view removes the entry.
     */
    public Set<String> getBlockedUsersKeys() {
        return blockedUsers.keySet();
    }

    public Set<String> getRedirectedUsersKeys() {
        return null;
    }

    public Set<String> getBlockedIPs() {
        return blockedIps.keySet();
    }

    public Set<String> getRedirectedIPs() {
        return redirectIPs.keySet();
    }

    /**
     * Immutable result of an actor lookup: blocked when built without a redirect URL, redirected
     * when built with one, and neither for the shared NONE instance.
     */
    public static class ResponseAction {

        private final static ResponseAction NONE= new ResponseAction();
        private final boolean isBlocked;
        private final String redirectUrl;
        private final String reportEvent;
        private final Map<String, Object> reportEventProperties;

        private ResponseAction(String reportEvent, Map<String, Object> reportEventProperties, String redirectUrl) {
            Preconditions.checkArgument(reportEvent != null);
            Preconditions.checkArgument(reportEventProperties != null);
            // With no redirect URL the action is a block; a redirect action is never a block, so
            // applyTo treats the two as exclusive.
            this.isBlocked = (null == redirectUrl);
            this.redirectUrl = redirectUrl;
            // For example, "block_ip" becomes "sq.action.block_ip".
            this.reportEvent = String.format("sq.action.%s", reportEvent);
            this.reportEventProperties = reportEventProperties;
        }

        /**
         * Both flags are false and the event is null, so applyTo does nothing for NONE and returns
         * false.
         */
        private ResponseAction(){
            this.isBlocked = false;
            this.redirectUrl = null;
            this.reportEvent = null;
            this.reportEventProperties = Collections.emptyMap();
        }

        static ResponseAction redirectIp(String id, String ip, String redirectUrl) {
            return new ResponseAction("redirect_ip", eventProperties(id, "ip", ip), redirectUrl);
        }

        static ResponseAction blockIp(String id, String ip) {
            return new ResponseAction("block_ip", eventProperties(id, "ip", ip), null);
        }

        static ResponseAction blockUser(String id, Map<String,String> user){
            return new ResponseAction("block_user", eventProperties(id, "user", user), null);
        }

        static ResponseAction none() {
            return NONE;
        }

        private static Map<String, Object> eventProperties(String actionId, String key, Object value) {
            // Guava's ImmutableMap.of rejects null values, so actionId and the ip or user must be
            // non-null; callers pass the stored id and the actor's own fields, which are checked
            // or derived in their constructors.
            return ImmutableMap.<String, Object>of("action_id", actionId, key, value);
        }

        String getReportEvent() {
            return reportEvent;
        }

        Map<String, Object> getReportEventProperties() {
            return reportEventProperties;
        }

        boolean isRedirected() {
            return redirectUrl != null;
        }

        String getRedirectUrl() {
            return redirectUrl;
        }

        boolean isBlocked() {
            return isBlocked;
        }

        /**
         * A block takes precedence over a redirect, and the redirect is sent with status 303. The
         * event is reported through the request's deferred submitter only when one of them was
         * applied. The return value tells the caller whether either action was applied.
         */
        public boolean applyTo(HttpReqContext httpContext) {
            final boolean blocked = isBlocked();
            final boolean redirected = isRedirected();
            boolean isApplied = false;
            if(blocked){
                HookPoints.blockedByNortevel(httpContext.getResponse());
            }
            else if (redirected) {
                HttpActions.redirect(httpContext, getRedirectUrl(), 303);
            }
            if (blocked || redirected) {
                DeferredRequestEventSubmitter submitter = DeferredRequestEventSubmitterProducer
                        .getOrCreate(httpContext.getRequest()).get();
                submitter.reportSecurityAction(getReportEvent(), getReportEventProperties());
                isApplied = true;
            }
            return isApplied;
        }
    }

    /**
     * A handle for one IP or user against the shared maps. A negative durationSeconds makes the
     * entry permanent; otherwise it lasts that many seconds from now.
     */
    public static interface Actor {

        void block(String actionId, int durationSeconds);

        void unblock();

        void redirect(String actionId, int durationSeconds, String url);

        void unRedirect();

        ResponseAction getApplicableAction();
    }

    /**
     * A stored action: its id, which is reported as action_id, and the absolute time in
     * milliseconds up to which it still applies.
     */
    private static class ActionData {

        private final String id;
        private final long timeoutMillis;

        private ActionData(String id, long timeoutMillis) {
            Preconditions.checkArgument(id != null);
            this.id = id;
            this.timeoutMillis = timeoutMillis;
        }

        public String getId() {
            return id;
        }

        public long getTimeoutMillis() {
            return timeoutMillis;
        }
    }

    private static class RedirectActionData extends ActionData {

        private final String url;

        private RedirectActionData(String id, long timeoutMillis, String url) {
            super(id, timeoutMillis);
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * Reads and writes blockedUsers under userKey only, with no range matching as IP actors use.
     */
    private class UserActor implements Actor {
        private final String userKey;
        private final Map<String,String> user;

        /**
         * The key comes from userKey(user), so the same attributes in any map order produce the
         * same key.
         */
        private UserActor(Map<String,String> user) {
            this(userKey(user), user);
        }

        private UserActor(String userKey, Map<String,String> user) {
            Preconditions.checkArgument(userKey != null);
            this.userKey = userKey;
            Preconditions.checkArgument(user != null);
            this.user = user;
        }

        @Override
        public void block(String actionId, int durationSeconds) {
            Preconditions.checkArgument(actionId != null);
            doAddAction(actionId, userKey, durationSeconds, "block", blockedUsers, null);
        }

        @Override
        public void unblock() {
            blockedUsers.remove(userKey);
        }

        @Override
        public void redirect(String actionId, int durationSeconds, String url){

        }

        @Override
        public void unRedirect(){

        }

        @Override
        public ResponseAction getApplicableAction() {
            // An entry past its timeout is removed by this call and treated as absent.
            final ActionData blockAction = getAndCleanActionData(blockedUsers, userKey);
            if (blockAction != null) {
                return ResponseAction.blockUser(blockAction.getId(), user);
            }
            return ResponseAction.none();
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("userKey", userKey)
                    .toString();
        }
    }

    /**
     * Stores entries under its own normalized key but looks them up by any stored key whose range
     * holds its address.
     */
    private class IpActor implements Actor {

        private final String ip;
        private final InetAddress address;

        /**
         * Accepts a plain address or one with a "/bits" suffix, which stays in the key. The mask
         * must be 0–32 for IPv4 or 0–128 for IPv6. A non-numeric mask parses to null and is
         * ignored. Non-literal addresses make InetAddresses.forString throw
         * IllegalArgumentException.
         */
        private IpActor(String ip) {
            final int cidrSeparator = ip.indexOf('/');
            final String withoutCidr;
            Integer maskBits = null;
            if (cidrSeparator < 0) {
                withoutCidr = ip;
            } else {
                withoutCidr = ip.substring(0, cidrSeparator);
                final String maskString = ip.substring(cidrSeparator + 1);
                maskBits = Ints.tryParse(maskString);
            }
            // InetAddresses.forString accepts only literal addresses and performs no DNS lookup.
            final InetAddress address = InetAddresses.forString(withoutCidr);
            final byte[] bytes = address.getAddress();
            if (null != maskBits &&
                    (maskBits < 0 || maskBits > bytes.length * 8)) {
                throw new IllegalArgumentException("invalid network mask for address " + ip);
            }
            this.address = address;
            this.ip = InetAddresses.toAddrString(address) + (null == maskBits ? "" : "/" + maskBits);
        }

        @Override
        public void block(String actionId, int durationSeconds) {
            Preconditions.checkArgument(actionId != null);
            // Writes only under this actor's own key, while lookups may also match range keys
            // stored by other actors.
            doAddAction(actionId, ip, durationSeconds, "block", blockedIps, null);
        }

        @Override
        public void unblock() {
            blockedIps.remove(ip);
        }

        @Override
        public void redirect(String actionId, int durationSeconds, String url) {
            Preconditions.checkArgument(actionId != null);
            doAddAction(actionId, ip, durationSeconds, "redirect", redirectIPs, url);
        }

        @Override
        public void unRedirect() {
            redirectIPs.remove(ip);
        }

        @Override
        public ResponseAction getApplicableAction() {
            // The block is checked before the redirect, so an IP that has both gets the block. The
            // reported ip is this actor's key, not the range key that matched.
            final ActionData blockAction = getAndCleanActionData(blockedIps, coveringKey(blockedIps));
            if (blockAction != null) {
                return ResponseAction.blockIp(blockAction.getId(), ip);
            }
            // If the block entry was missing or just removed as expired, the redirect map is still
            // consulted.
            final RedirectActionData redirectAction = getAndCleanActionData(redirectIPs, coveringKey(redirectIPs));
            if (redirectAction != null) {
                return ResponseAction.redirectIp(redirectAction.getId(), ip, redirectAction.getUrl());
            }
            return ResponseAction.none();
        }

        /**
         * The key of an entry whose address or range holds this address; this actor's key when
         * none does.
         */
        private String coveringKey(Map<String, ? extends ActionData> map) {
            // Builds a one-range trie per key and tests this address against it, so the cost grows
            // with the map size, which is at most MAX_SIZE. HashMap order is unspecified, so when
            // several keys cover the address, any one of them may be returned. Returning ip when
            // nothing matches makes the following get miss and the lookup yield no action.
            for (String key : map.keySet()) {
                IpMultiFamilyTrie range = new IpMultiFamilyTrie();
                range.add(InetAddressRange.forString(key));
                if (range.lookup(address).isPresent()) {
                    return key;
                }
            }
            return ip;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            IpActor ipActor = (IpActor) o;
            // Equality uses the normalized key, so actors built from "2001:0db8::1" and
            // "2001:db8::1" are equal.
            return Objects.equal(ip, ipActor.ip);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(ip);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("ip", ip).toString();
        }

    }

    private <T extends ActionData> void doAddAction(String actionId, String actorKey, int durationSeconds, String action,
            Map<String, T> map, String redirectUrl) {
        final long timeoutMillis;
        String logMsg;
        if (durationSeconds < 0) {
            // Long.MAX_VALUE as the timeout keeps the entry active in both expiry checks.
            timeoutMillis = Long.MAX_VALUE;
            logMsg = String.format("add %s %s permanently", action, actorKey);
        } else {
            // Multiplying by 1000L makes the product a long, so large durations do not overflow
            // int; with now at 5_000 and 30 seconds, the timeout is 35_000.
            timeoutMillis = time.currentTimeMillis() + durationSeconds * 1000L;
            logMsg = String.format("add %s %s for %d second(s)", action, actorKey, durationSeconds);
        }
        ActionData actionData;
        // A RedirectActionData is made only when redirectUrl is non-null; the unchecked cast below
        // relies on callers passing a URL for redirectIPs and null for the other maps.
        if (redirectUrl == null) {
            actionData = new ActionData(actionId, timeoutMillis);
        } else {
            actionData = new RedirectActionData(actionId, timeoutMillis, redirectUrl);

        }
        // The size check runs before put, so at the cap even replacing an existing key is refused,
        // and the new action is dropped with only an error log.
        if (map.size() >= MAX_SIZE) {
            logger.error("unable to add %s maximum size reached", actorKey);
        } else {
            logger.info(logMsg);
            //noinspection unchecked
            map.put(actorKey, (T) actionData);
        }
    }

    /**
     * Returns the entry while it is active, meaning now is at or before its timeout. An expired
     * entry is removed and null is returned; a missing key also gives null.
     */
    private <T extends ActionData> T getAndCleanActionData(Map<String, T> map, String key) {
        T action = map.get(key);
        final boolean hasEntry = action != null;
        final boolean isBlocked = hasEntry && time.currentTimeMillis() <= action.getTimeoutMillis();
        if (hasEntry && !isBlocked) {
            map.remove(key);
            action = null;
        }
        return action;
    }

    /**
     * Builds a key that does not depend on map order by sorting attribute names and joining
     * name=value pairs with "|": {"name":"x","id":"7"} gives "id=7|name=x".
     */
    public static String userKey(Map<String, String> user){
        final List<String> keys = new ArrayList<String>(user.keySet());
        Collections.sort(keys);
        final StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            final String value = user.get(key);
            if(sb.length()>1){
                sb.append("|");
            }
            sb.append(key).append("=").append(value);
        }
        return sb.toString();
    }


}
