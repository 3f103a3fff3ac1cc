package io.nortevel.agent.management;

import io.nortevel.agent.config.GlobalConfiguration;
import io.nortevel.logging.Level;
import io.nortevel.logging.LoggerFactory;

import java.util.Locale;

/**
 * JMX view of the agent configuration. The log level methods read and change io.nortevel.logging's
 * global configuration, not GlobalConfiguration.
 */
public interface GlobalConfigurationMXBean {


    /**
     * Tell whether the agent is enabled at all if not it won't do anything at all
     * @return true iff nortevel will be enabled
     */
    boolean isEnabled();

    String getLogLocation();

    String getMinLogLevel();

    /**
     * Override the threshold for all loggers
     * @param level the minimal level to send a message to the log
     */
    void setMinLogLevel(String level);

    /**
     * More fine grained overriding
     * @param loggerName the name or prefix of the logger
     * @return the level override for that prefix, or null if there is none
     */
    String getLogLevelOfPrefix(String loggerName);


    public class GlobalConfigurationMXBeanImpl implements GlobalConfigurationMXBean {

        final GlobalConfiguration configuration;

        GlobalConfigurationMXBeanImpl(GlobalConfiguration configuration) {
            this.configuration = configuration;
        }

        @Override
        public boolean isEnabled() {
            return !configuration.isDisabled();
        }

        @Override
        public String getLogLocation() {
            return configuration.getLogLocation().toString();
        }

        @Override
        public String getMinLogLevel() {
            return (LoggerFactory.getConfiguration().getMinLogLevel()).toString();
        }

        @Override
        public void setMinLogLevel(String level) {
            // Case-insensitive, so "debug" becomes DEBUG. Locale.ENGLISH keeps upper-casing stable
            // under locales such as Turkish. Unknown names make valueOf throw
            // IllegalArgumentException.
            Level logLevel = Level.valueOf(level.toUpperCase(Locale.ENGLISH));
            LoggerFactory.getConfiguration().setMinLogLevel(logLevel);
        }

        @Override
        public String getLogLevelOfPrefix(String prefix) {
            Level loggerOverride = LoggerFactory.getConfiguration().getLoggerOverride(prefix);
            // No override for the prefix is reported to JMX as null.
            if (loggerOverride == null) {
                return null;
            }
            return loggerOverride.toString();
        }
    }
}
