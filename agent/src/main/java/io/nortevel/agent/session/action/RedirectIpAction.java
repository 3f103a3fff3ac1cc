/*
 * Action that redirects a list of IP or CIDR entries to a URL. configure records one shared
 * redirect entry for the whole list in an ActionRepository. execute applies the redirect to each
 * entry through ResponseService, then lifts redirects for entries no longer in the list.
 */
package io.nortevel.agent.session.action;

import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonProperty;
import io.nortevel.agent.session.SessionInject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RedirectIpAction extends Action {

    @SessionInject
    public ResponseService responseService;
    private Param parameters;

    public static class Param {
        @JsonProperty("ip_cidr")
        public List<String> ipCidr;
        @JsonProperty("url")
        public String url;
    }

    @JsonProperty("parameters")
    public void setParameters(Param parameters) {
        this.parameters = parameters;
    }

    @Override
    public void configure(ActionRepository repository) {
        if (parameters != null && parameters.ipCidr != null) {
            repository.addIpAction(parameters.ipCidr,
                    new RedirectActionData(id, repository.expiryMillis(duration), parameters.url));
        }
    }

    @Override
    public void execute() {
        // Null parameters or a null list leave all existing redirects untouched, stale ones
        // included.
        if (parameters != null) {
            List<String> list = parameters.ipCidr;
            if (list != null) {
                // Copy of the currently redirected entries minus those in the list, e.g.
                // redirected {x,y} with list [y] redirects y and un-redirects x; entries are
                // matched as exact strings.
                Set<String> staleEntries = new HashSet<String>(responseService.getRedirectedIPs());
                for (String ip : list) {
                    responseService.actorForIp(ip).redirect(id, duration, parameters.url);
                    staleEntries.remove(ip);
                }

                // remove stale
                for (String staleIp : staleEntries) {
                    responseService.actorForIp(staleIp).unRedirect();
                }
            }
        }
    }
}
