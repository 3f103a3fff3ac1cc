/*
 * JMX bean reporting the agent's version and commit from AgentInformation, and the name and
 * version of the detected framework. The framework starts unset and is filled in through
 * setFramework; until then the name reads as a fixed placeholder text and the version as null.
 */
package io.nortevel.agent.management;

import io.nortevel.agent.AgentInformation;
import io.nortevel.agent.framework.Framework;

public interface NortevelInformationMXBean {

    String getVersion();

    String getCommit();

    String getFrameworkName();

    String getFrameworkVersion();

    class NortevelInformationMXBeanImpl implements NortevelInformationMXBean {

        /**
         * Volatile so a framework set on one thread is seen by the threads serving JMX reads.
         */
        private volatile Framework framework;

        NortevelInformationMXBeanImpl() {

        }

        @Override
        public String getVersion() {
            return AgentInformation.getAgentVersion();
        }

        @Override
        public String getCommit() {
            return AgentInformation.getAgentCommit();
        }

        @Override
        public String getFrameworkName() {
            if (framework == null) {
                return "no framework detected";
            }
            return framework.getName();
        }



        @Override
        public String getFrameworkVersion() {
            if (framework == null) {
                return null;
            }
            return framework.getVersion();
        }

        public void setFramework(Framework framework) {
            this.framework = framework;
        }
    }
}
