package io.nortevel.agent.session.action;

import io.nortevel.agent.relocated.com.google.common.base.Optional;

import java.net.InetAddress;
import java.util.Map;

/**
 * Finds the security action that applies to a client address or to a user.
 */
public interface ActionQuerier {

    Optional<AbstractActionData> lookupInetAddress(InetAddress address);

    /**
     * @param userProperties the identity of the user, as given to the SDK
     */
    Optional<AbstractActionData> lookupUser(Map<String, String> userProperties);

    int getNumberOfEntries();

    /**
     * Holds no action; in place until the first actions are loaded.
     */
    final class ActionQuerierNoop implements ActionQuerier {
        public static final ActionQuerierNoop INSTANCE = new ActionQuerierNoop();

        private ActionQuerierNoop() {
        }

        @Override
        public Optional<AbstractActionData> lookupInetAddress(InetAddress address) {
            return Optional.absent();
        }

        @Override
        public Optional<AbstractActionData> lookupUser(Map<String, String> userProperties) {
            return Optional.absent();
        }

        @Override
        public int getNumberOfEntries() {
            return 0;
        }
    }
}
