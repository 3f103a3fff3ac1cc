/*
 * Turns an ip_cidr list from the action's parameters into IP blocks. configure records the whole
 * list under one BlockActionData in an ActionRepository. execute applies the list through the
 * injected responseService, which must be set before execute runs.
 */
package io.nortevel.agent.session.action;

import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonProperty;
import io.nortevel.agent.session.SessionInject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BlockIpAction extends Action {

    @SessionInject
    public ResponseService responseService;
    private Param parameters;

    public static class Param {
        @JsonProperty("ip_cidr")
        public List<String> ipCidr;
    }

    @JsonProperty("parameters")
    public void setParameters(Param parameters) {
        this.parameters = parameters;
    }

    @Override
    public void configure(ActionRepository repository) {
        // With missing parameters or list, nothing is added.
        if (parameters != null && parameters.ipCidr != null) {
            repository.addIpAction(parameters.ipCidr,
                    new BlockActionData(id, repository.expiryMillis(duration)));
        }
    }

    @Override
    public void execute() {
        if (parameters != null) {
            List<String> list = parameters.ipCidr;
            if (list != null) {
                // A copy of the currently blocked IPs. Whatever is left after the loop was not in
                // the new list.
                Set<String> staleEntries = new HashSet<String>(responseService.getBlockedIPs());
                for (String ip : list) {
                    // Listed IPs that are already blocked are blocked again with this action's id
                    // and duration.
                    responseService.actorForIp(ip).block(id, duration);
                    staleEntries.remove(ip);
                }
                // remove stale
                for (String staleIp : staleEntries) {
                    // Matching is exact string equality, so blocked {a, b} with a new list [b]
                    // unblocks a.
                    responseService.actorForIp(staleIp).unblock();
                }
            }
        }
    }
}
