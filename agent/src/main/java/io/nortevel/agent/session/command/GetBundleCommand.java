/*
 * Collects the application's dependencies, sends them to the backend as a bundle request and
 * reports how long this took. It scans the dependencies through the application class loader,
 * labels the request with the set's signature and calls the backend with the injected session. A
 * failed response becomes a CommandExecutionException carrying the backend error.
 */
package io.nortevel.agent.session.command;

import io.nortevel.agent.Application;
import io.nortevel.agent.backend.BackendHttpService;
import io.nortevel.agent.backend.BackendResponse;
import io.nortevel.agent.backend.BundleRequest;
import io.nortevel.agent.backend.StatusResponse;
import io.nortevel.agent.session.Session;
import io.nortevel.agent.session.SessionInject;
import io.nortevel.agent.session.dependency.DependenciesFinder;
import io.nortevel.agent.session.dependency.DependencySet;

public class GetBundleCommand extends Command {

    @SessionInject
    public BackendHttpService backendHttpService;

    @SessionInject
    public Application application;

    @SessionInject
    public Session session;

    @Override
    protected Object doExecute() throws CommandExecutionException {
        long t = System.currentTimeMillis();
        BackendHttpService backendHttpService = this.backendHttpService;
        // The scan goes through the application's class loader, so it sees the application's
        // classes.
        DependenciesFinder dp = new DependenciesFinder(
                application.getApplicationClassLoader());
        DependencySet dependencies = dp.buildDependencySet();
        BundleRequest req = new BundleRequest();
        req.bundleSignature = dependencies.signature();
        req.dependencies = dependencies;
        BackendResponse<StatusResponse> resp = backendHttpService
                .bundle(session, req);
        // If the call fails, nothing is returned and no time is reported.
        if (!resp.isSuccessful()) {
            throw new CommandExecutionException(resp.getError());
        }
        // Elapsed wall time in seconds as a double, e.g. 2500 ms gives 2.5.
        return (System.currentTimeMillis() - t) / 1000d;
    }
}
