package io.nortevel.agent.session.action;

/**
 * Something that stops applying at a point in time.
 */
public interface Expirable {
    /**
     * @return the time (epoch milliseconds) after which it no longer applies;
     * {@code Long.MAX_VALUE} when it never expires
     */
    long getExpiryMillis();
}
