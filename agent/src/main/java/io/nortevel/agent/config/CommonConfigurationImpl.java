/*
 * Implements the settings shared by the global and per-app configurations on top of one abstract
 * fetchProperty lookup, with convertToBool providing lenient boolean parsing.
 */
package io.nortevel.agent.config;

public abstract class CommonConfigurationImpl implements CommonConfiguration {

    @Override
    public boolean isDisabled() {
        return convertToBool(fetchProperty("disable"), false);
    }

    @Override
    public String getToken() {
        return fetchProperty("token");
    }

    @Override
    public boolean isOrgToken() {
        String token = getToken();

        if (token != null) {
            // Org tokens are recognised solely by the "org_" or "env_org_" prefix; a null token is
            // never an org token.
            return token.startsWith("org_") || token.startsWith("env_org_");
        }

        return false;
    }

    @Override
    public boolean isRunInTest() {
        return convertToBool(fetchProperty("run_in_test"), false);
    }

    /**
     * Accepts true/yes/1 and false/no/0, with the words matched case-insensitively; anything else,
     * e.g. "on", returns defaultValue.
     */
    static boolean convertToBool(String value, boolean defaultValue) {
        if (value == null || value.length() == 0) {
            return defaultValue;
        }

        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equals("1")) {
            return true;
        }

        if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no") || value.equals("0")) {
            return false;
        }

        return defaultValue;
    }

    protected abstract String fetchProperty(String key);
}
