/*
 * Action that blocks a list of users, each given as a map of attributes. configure records one
 * block entry per user in an ActionRepository, with an expiry derived from the duration. execute
 * blocks each listed user through ResponseService and unblocks previously blocked users absent
 * from the list.
 */
package io.nortevel.agent.session.action;

import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonProperty;
import io.nortevel.agent.session.SessionInject;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BlockUserAction extends Action {

    @SessionInject
    public ResponseService responseService;
    private Param parameters;

    public static class Param {
        @JsonProperty("users")
        public List<Map<String, String>> users;
    }

    @JsonProperty("parameters")
    public void setParameters(Param parameters) {
        this.parameters = parameters;
    }

    @Override
    public void configure(ActionRepository repository) {
        // Missing parameters or user list make both configure and execute do nothing, so execute
        // also leaves stale blocks in place.
        if (parameters == null || parameters.users == null) {
            return;
        }
        for (Map<String, String> user : parameters.users) {
            repository.addUserAction(user,
                    new BlockActionData(id, repository.expiryMillis(duration)));
        }
    }

    @Override
    public void execute() {
        if (parameters == null || parameters.users == null) {
            return;
        }
        // Copy of the currently blocked keys; each listed user's key is removed, leaving only
        // users to unblock, e.g. blocked {a,b} with users [b,c] blocks b and c and unblocks a.
        Set<String> staleEntries = new HashSet<String>(responseService.getBlockedUsersKeys());
        for (Map<String, String> user : parameters.users) {
            responseService.actorForUser(user).block(id, duration);
            staleEntries.remove(ResponseService.userKey(user));
        }
        // remove stale
        for (String staleUserKey : staleEntries) {
            responseService.actorForUser(staleUserKey).unblock();
        }
    }
}
