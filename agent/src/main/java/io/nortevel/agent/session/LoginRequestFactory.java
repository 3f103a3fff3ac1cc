/*
 * Builds the LoginRequest that describes this agent process: its dependency bundle signature,
 * details of the process and host, runtime, agent version and framework. Each build call reads
 * everything fresh from the dependency service and a new SystemInformation, so two calls can
 * differ, for example in time.
 */
package io.nortevel.agent.session;

import io.nortevel.agent.AgentInformation;
import io.nortevel.agent.backend.LoginRequest;
import io.nortevel.agent.framework.Framework;
import io.nortevel.agent.relocated.com.google.common.base.Preconditions;
import io.nortevel.agent.session.dependency.DependencyService;
import io.nortevel.agent.session.dependency.DependencySet;
import io.nortevel.agent.util.SystemInformation;

import java.util.Date;

public class LoginRequestFactory {

    private final Framework framework;

    private final DependencyService dependencyService;

    public LoginRequestFactory(Framework framework, DependencyService dependencyService) {
        // Preconditions.checkArgument throws IllegalArgumentException, so a null framework or
        // dependency service fails here rather than later in build.
        Preconditions.checkArgument(framework != null);
        this.framework = framework;

        Preconditions.checkArgument(dependencyService != null);
        this.dependencyService = dependencyService;
    }

    public LoginRequest build() {

        LoginRequest req = new LoginRequest();
        DependencySet dependencies = dependencyService.getDependencySet();
        // Only the signature of the dependency set is sent, not the set itself.
        req.bundleSignature = dependencies.signature();

        SystemInformation sysInfo = new SystemInformation();
        // Stamped at the moment build runs, not when the factory was created.
        req.variousInfos.time = new Date();
        // The pid comes from a static method on SystemInformation, while the other process fields
        // come from the instance created above.
        req.variousInfos.pid = SystemInformation.getPid();
        req.variousInfos.ppid = sysInfo.getPpid();
        req.variousInfos.euid = sysInfo.getEuid();
        req.variousInfos.egid = sysInfo.getEgid();
        req.variousInfos.uid = sysInfo.getUid();
        req.variousInfos.gid = sysInfo.getGid();
        req.variousInfos.name = sysInfo.getName();

        req.agentVersion = AgentInformation.getAgentVersion();
        req.osType = sysInfo.getOsName();
        req.hostname = sysInfo.getHostname();
        req.runtimeType = sysInfo.getRuntimeType();
        req.runtimeVersion = sysInfo.getRuntimeVersion();

        req.frameworkType = framework.getName();
        req.frameworkVersion = framework.getVersion();
        req.environment = "";

        return req;
    }


}
