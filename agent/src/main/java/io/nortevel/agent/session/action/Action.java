package io.nortevel.agent.session.action;

import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonProperty;
import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonSubTypes;
import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonTypeInfo;
import io.nortevel.agent.relocated.com.google.common.base.MoreObjects;

/**
 * A security action sent by the backend in the actions pack, e.g.
 * {@code {"id": "...", "name": "block_ip", "duration": 3600, "parameters": {"ip_cidr": [...]}}}.
 * The "name" property selects the subclass; an unlisted name deserializes to UnknownAction, and
 * visible = true still fills the name field.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        property = "name",
        defaultImpl = UnknownAction.class,
        visible = true
)
@JsonSubTypes({
    @JsonSubTypes.Type(value = BlockIpAction.class, name = "block_ip"),
    @JsonSubTypes.Type(value = RedirectIpAction.class, name = "redirect_ip"),
    @JsonSubTypes.Type(value = BlockUserAction.class, name = "block_user")
})
public abstract class Action {

    /**
     * Identifies the action in the events reported when it is applied.
     */
    @JsonProperty("id")
    public String id;

    @JsonProperty("name")
    public String name;

    /**
     * In seconds; a negative duration means the action is permanent.
     */
    @JsonProperty("duration")
    public int duration;

    public boolean isSupported() {
        return true;
    }

    /**
     * Adds what this action holds to the repository that will answer the lookups.
     */
    public abstract void configure(ActionRepository repository);

    /**
     * Registers the action with the older {@link ResponseService}.
     */
    public abstract void execute();

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("name", name)
                .add("duration", duration)
                .toString();
    }
}
