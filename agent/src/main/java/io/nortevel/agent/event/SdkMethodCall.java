/*
 * Models calls to the SDK's track, identify, login and signup methods as serializable records
 * holding a method name, arguments and a time. The static factory picks Track or Identify by
 * method name, and their constructors validate and unpack the raw argument array. An unknown name,
 * or any RuntimeException during parsing, produces Invalid, which reports isValid as false. Each
 * subclass exposes its user identity through getUserIdentity and can rebuild an argument array
 * with getArguments. Login and Signup are built directly from typed parameters instead of through
 * the factory.
 */
package io.nortevel.agent.event;

import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonIgnore;
import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonInclude;
import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonProperty;
import io.nortevel.agent.relocated.com.google.common.base.MoreObjects;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableSet;
import io.nortevel.agent.relocated.com.google.common.collect.Iterables;
import io.nortevel.agent.relocated.com.google.common.collect.Sets;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.util.Date;
import java.util.Map;
import java.util.Set;

public abstract class SdkMethodCall {
    private final static Logger LOGGER = LoggerFactory.get(SdkMethodCall.class);

    /**
     * Filled in by a subclass constructor or by the factory and serialized through getTime; not
     * final, so the factory can set it after construction.
     */
    protected Date time;

    @JsonProperty("name")
    public final String method;

    protected SdkMethodCall(String method) {
        this.method = method;
    }

    /**
     * Creates a sdk method call according to it's arguments and:
     * <ul>
     *     <li>for track: If arguments are invalid, returns a {@link SdkMethodCall.Invalid}</li>
     *     <li>for identify: If arguments are invalid, returns a {@link SdkMethodCall.Invalid}</li>
     *     <li>for anything else, returns a {@link Invalid} instance</li>
     * </ul>
     *
     * See {@link SdkMethodCall#isValid()}
     */
    public static SdkMethodCall createSdkMethodCall(String method, Object[] arguments, Date time) {
        SdkMethodCall result;
        try {
            if (Track.METHOD_NAME.equals(method)) {
                result = new Track(arguments);
            } else if (Identify.METHOD_NAME.equals(method)) {
                result = new Identify(arguments);
            } else {
                result = new Invalid(method, arguments);
            }
        } catch (RuntimeException rte) {
            LOGGER.warn(rte, "SDK call is invalid: %s", rte.getMessage());
            result = new Invalid(method, arguments);
        }
        // An explicit time overrides any time the subclass took from its arguments, such as a
        // track timestamp option. With neither, the current time is used.
        if (time != null) {
            result.time = time;
        }
        if (result.time == null) {
            result.time = new Date();
        }
        return result;
    }

    /**
     * Passes no explicit time, so the time comes from the arguments or from the clock.
     */
    public static SdkMethodCall createSdkMethodCall(String method, Object... arguments) {
        return createSdkMethodCall(method, arguments, null);
    }

    @JsonProperty
    public Date getTime() {
        return time;
    }

    /**
     * @return the arguments placed so they can be consumed by {@link SdkMethodCall#createSdkMethodCall(String, Object[])}
     */
    @JsonProperty("args")
    public abstract Object[] getArguments();

    /**
     * @return the user identity as a map, or an empty map if no
     * identity was defined for this method.
     */
    @JsonIgnore
    public abstract Map<String, ?> getUserIdentity();


    /**
     * Relies on getUserIdentity returning a non-null map; every subclass here returns an empty map
     * when there is no identity.
     */
    public boolean hasUserIdentity() {
        return !getUserIdentity().isEmpty();
    }

    /**
     * @return true only if this call was created with valid arguments for the relevant method.
     */
    @JsonIgnore
    public boolean isValid() {
        return true;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("method", method)
                .add("args", getArguments())
                .add("time", getTime())
                .toString();
    }

    /**
     * A track call: an event id plus an options map whose recognized keys are timestamp,
     * user_identifiers and properties.
     */
    public static class Track extends SdkMethodCall {
        final static String METHOD_NAME = "track";

        /**
         * The largest number of properties kept from a single track call.
         */
        private final static int MAX_PROPERTIES = 16;
        /**
         * Option keys this class reads; any other key is reported in a warning but does not reject
         * the call.
         */
        private static final Set<String> IMPLEMENTED_OPTIONS = ImmutableSet.of("timestamp", "user_identifiers", "properties");

        private final String eventId;

        /**
         * Defaults to empty so getArguments and hasUserIdentity work when the option is absent.
         */
        private Map<String, ?> userIdentifiers = ImmutableMap.of();

        private final Map<String, ?> properties;

        @SuppressWarnings("unchecked")
        protected Track(Object[] arguments) {
            super(Track.METHOD_NAME);
            this.eventId = (String) arguments[0];
            Map<String, ?> options = (Map<String, ?>) arguments[1];

            if (eventId == null) {
                throw new NullPointerException("event id is null");
            }

            if (options == null) {
                throw new NullPointerException("options (2nd arg) is null");
            }

            Object timestamp = options.get("timestamp");
            if (timestamp != null) {
                // A Date is used as it is, and a Number is read as epoch milliseconds, so 1000
                // becomes one second after the epoch. Any other type rejects the whole call.
                if (timestamp instanceof Date) {
                    this.time = (Date) timestamp;
                } else if (timestamp instanceof Number) {
                    this.time = new Date(((Number)timestamp).longValue());
                } else {
                    throw new IllegalArgumentException("timestamp is not a java.util.Date or a number, got " + timestamp.getClass());
                }
            }

            Object propertiesObj = options.get("properties");
            if (propertiesObj != null) {
                if (propertiesObj instanceof Map<?,?>) {
                    Map<String, ?> properties = (Map<String, ?>) propertiesObj;

                    // With 20 properties, only the first 16 entries in the map's iteration order
                    // are copied into an immutable map. With 16 or fewer, the caller's own map is
                    // kept.
                    if (properties.size() > MAX_PROPERTIES) {
                        LOGGER.warn("SDK track call with more than 16" +
                                "properties. Limiting to the first 16 (by the order entrySet returns the entries)");
                        Iterable<? extends Map.Entry<String, ?>> limit = Iterables.limit(properties.entrySet(),
                                MAX_PROPERTIES);
                        properties = (Map) ImmutableMap.copyOf(limit); // cheat Java's type system (as usual)
                    }

                    this.properties = properties;
                } else {
                    throw new IllegalArgumentException("properties is no Map");
                }
            } else {
                this.properties = ImmutableMap.of();
            }

            Object userIdentifiersObj = options.get("user_identifiers");
            if (userIdentifiersObj != null) {
                if (userIdentifiersObj instanceof Map<?, ?>) {
                    this.userIdentifiers = (Map<String, ?>) userIdentifiersObj;
                } else {
                    throw new IllegalArgumentException("user_identifiers option is no Map");
                }
            }

            // Sets.difference gives the keys outside IMPLEMENTED_OPTIONS, so options {timestamp,
            // userId} report [userId].
            Sets.SetView<String> extraOptions = Sets.difference(options.keySet(), IMPLEMENTED_OPTIONS);
            if (!extraOptions.isEmpty()) {
                LOGGER.warn("Unrecognized options: " + extraOptions +
                        ". Perhaps you meant to include them under user_identifiers or properties?");
            }
        }

        /**
         * Constructor for typed callers: null properties or identifiers become empty maps and a
         * null time becomes now. A null id throws IllegalArgumentException, not the
         * NullPointerException of the array form.
         */
        public Track(String eventId, Map<String, ?> properties, Map<String, ?> userIdentifiers, Date eventTime) {
            super(Track.METHOD_NAME);
            if (eventId == null) {
                throw new IllegalArgumentException("eventrId cannot be null");
            }
            this.eventId = eventId;
            this.properties = properties != null ? properties : ImmutableMap.<String, Object>of();
            this.userIdentifiers = userIdentifiers != null ? userIdentifiers : ImmutableMap.<String, Object>of();
            if (eventTime != null) {
                this.time = eventTime;
            } else {
                this.time = new Date();
            }
        }

        @JsonIgnore
        @Override
        public Map<String, ?> getUserIdentity() {
            return userIdentifiers;
        }

        @JsonIgnore
        public String getEventId() {
            return eventId;
        }

        @JsonInclude
        public Map<String, ?> getEventProperties() {
            return properties;
        }

        /**
         * Replaces the identifiers later returned by getUserIdentity and included by getArguments.
         */
        public void overrideUserIdentity(Map<String, ?> newIdentifiers) {
            this.userIdentifiers = newIdentifiers;
        }

        /**
         * Rebuilds the arguments in the shape the array constructor reads, adding user_identifiers
         * only when it is non-empty. ImmutableMap.of rejects null values, so time and properties
         * must already be set, as the factory and the public constructor ensure.
         */
        public Object[] getArguments() {
            ImmutableMap<String, Object> options;
            if (userIdentifiers.isEmpty()) {
                options = ImmutableMap.<String, Object>of("timestamp", time, "properties", properties);
            } else {
                options = ImmutableMap.<String, Object>of("timestamp", time, "properties", properties, "user_identifiers", userIdentifiers);
            }
            return new Object[]{eventId, options};
        }
    }

    /**
     * An identify call: a required, non-empty map of authentication keys and an optional map of
     * traits.
     */
    public static class Identify extends SdkMethodCall {
        final static String METHOD_NAME = "identify";
        private final Map<String, String> authenticationKeys;
        private final Map<String, String> traits;

        @SuppressWarnings("unchecked")
        protected Identify(Object[] arguments) {
            super(Identify.METHOD_NAME);
            this.authenticationKeys = (Map<String, String>) arguments[0];

            if (authenticationKeys == null) {
                throw new IllegalArgumentException("authentication_keys (1st param) is null");
            }

            if (authenticationKeys.isEmpty()) {
                throw new IllegalArgumentException("authentication_keys is an empty map");
            }

            // Traits are optional: a one-element array or a null second element both give an empty
            // map.
            if (arguments.length < 2) {
                this.traits = ImmutableMap.of();
            } else {
                Map<String, String> traitsArg = (Map<String, String>) arguments[1];
                if (traitsArg == null) {
                    this.traits = ImmutableMap.of();
                } else {
                    this.traits = traitsArg;
                }
            }
        }

        @JsonIgnore
        @Override
        public Map<String, String> getUserIdentity() {
            return authenticationKeys;
        }

        @JsonIgnore
        public Map<String, String> getTraits() {
            return traits;
        }

        public Object[] getArguments() {
            return new Object[] {authenticationKeys, traits};
        }

    }


    /**
     * A user logging in, successfully or not. Like a track call, it makes the request recorded.
     */
    public static class Login extends SdkMethodCall {
        final static String METHOD_NAME = "login";
        private final Map<String, ?> userIdentifiers;
        private final boolean success;

        /**
         * Built directly rather than through the factory, so it sets its own time to now. Null
         * identifiers are rejected.
         */
        public Login(Map<String, ?> userIdentifiers, boolean success) {
            super(Login.METHOD_NAME);
            if (userIdentifiers == null) {
                throw new IllegalArgumentException("user identifiers cannot be null");
            }
            this.userIdentifiers = userIdentifiers;
            this.success = success;
            this.time = new Date();
        }

        @JsonIgnore
        @Override
        public Map<String, ?> getUserIdentity() {
            return userIdentifiers;
        }

        @Override
        public Object[] getArguments() {
            // The success flag follows the identifiers, in the order the login method takes them.
            return new Object[] {userIdentifiers, success};
        }
    }

    /**
     * A user signing up. Like a track call, it makes the request recorded.
     */
    public static class Signup extends SdkMethodCall {
        final static String METHOD_NAME = "signup";
        private final Map<String, ?> userIdentifiers;

        /**
         * Like Login, it rejects null identifiers and stamps the current time itself.
         */
        public Signup(Map<String, ?> userIdentifiers) {
            super(Signup.METHOD_NAME);
            if (userIdentifiers == null) {
                throw new IllegalArgumentException("user identifiers cannot be null");
            }
            this.userIdentifiers = userIdentifiers;
            this.time = new Date();
        }

        @JsonIgnore
        @Override
        public Map<String, ?> getUserIdentity() {
            return userIdentifiers;
        }

        @Override
        public Object[] getArguments() {
            return new Object[] {userIdentifiers};
        }
    }

    /**
     * Records an unrecognized or malformed call with its raw arguments unchanged. It has no user
     * identity and reports isValid as false.
     */
    public static class Invalid extends SdkMethodCall {

        private final Date time;

        private final Object[] arguments;

        protected Invalid(String method, Object[] arguments) {
            super(method);
            time = new Date();
            this.arguments = arguments;
        }

        @Override
        public Object[] getArguments() {
            return arguments;
        }

        /**
         * Always empty, so hasUserIdentity is false and callers can read the identity without a
         * null check.
         */
        @Override
        public Map<String, ?> getUserIdentity() {
            return ImmutableMap.of();
        }

        @Override
        public boolean isValid() {
            return false;
        }
    }

}
