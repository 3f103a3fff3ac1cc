package io.nortevel.agent.session.action;

import io.nortevel.agent.relocated.com.google.common.base.MoreObjects;
import io.nortevel.agent.relocated.com.google.common.base.Preconditions;

/**
 * What the {@link ActionRepository} keeps of an action for an address range or a user: the
 * action id and when it expires.
 */
public abstract class AbstractActionData implements Expirable {
    private final String id;
    private final long expiryMillis;

    protected AbstractActionData(String id, long expiryMillis) {
        Preconditions.checkArgument(id != null, "action id is null");
        this.id = id;
        this.expiryMillis = expiryMillis;
    }

    public String getId() {
        return id;
    }

    @Override
    public long getExpiryMillis() {
        return expiryMillis;
    }

    protected MoreObjects.ToStringHelper toStringHelper() {
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("expiryMillis", expiryMillis);
    }

    @Override
    public String toString() {
        return toStringHelper().toString();
    }
}
