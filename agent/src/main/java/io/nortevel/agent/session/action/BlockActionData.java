/*
 * A block entry; lookupInetAddress returns one ahead of any matching redirect.
 */
package io.nortevel.agent.session.action;

/**
 * The request is blocked.
 */
public class BlockActionData extends AbstractActionData {
    public BlockActionData(String id, long expiryMillis) {
        super(id, expiryMillis);
    }
}
