/*
 * Verifies that a rule's raw JSON matches a detached signature over selected top-level keys.
 * verifyRule checks the version string and that the signed keys cover hookpoint, name, callbacks
 * and conditions, then builds a canonical string with normalizedValue and checks it against the
 * stored bytes with a cached SHA-512 ECDSA or RSA verifier chosen by version. The canonical form
 * sorts map keys, keeps only the signed keys at the top level and JSON-encodes strings and
 * numbers, so signer and verifier must produce identical text. Verifiers and the ObjectMapper are
 * created lazily under the class lock and shared by all instances.
 */
package io.nortevel.agent.rule;

import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonCreator;
import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonProperty;
import io.nortevel.agent.relocated.com.fasterxml.jackson.core.Base64Variants;
import io.nortevel.agent.relocated.com.fasterxml.jackson.core.JsonProcessingException;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.JavaType;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.ObjectMapper;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.annotation.JsonSerialize;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.type.TypeFactory;
import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.util.Converter;
import io.nortevel.agent.relocated.com.google.common.base.Charsets;
import io.nortevel.agent.relocated.com.google.common.base.Function;
import io.nortevel.agent.relocated.com.google.common.base.Joiner;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableSet;
import io.nortevel.agent.relocated.com.google.common.collect.Iterables;
import io.nortevel.agent.relocated.com.google.common.collect.Sets;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Serialization goes through the converter below, which writes a keys/value map matching the
 * constructor's property names, so a signature reads back through the constructor.
 */
@JsonSerialize(converter = RuleSignature.RuleSignatureJacksonConverter.class)
public class RuleSignature {

    /**
     * These two strings select the verifier in getVerifier; verifyRule rejects any other value.
     */
    public static final String EC_SIGNATURE_VERSION = "v0_9";
    public static final String RSA_SIGNATURE_VERSION = "rsa_0_1";
    /**
     * Depth bound checked during normalization; each nesting step adds two levels, as traced at
     * normalizeValue.
     */
    private static final int MAX_NESTING_LEVEL = 20;
    /**
     * Created on first use by getObjectMapper and shared by all instances.
     */
    private static ObjectMapper objectMapper;
    /**
     * Cached per version by getVerifier while it holds the class lock.
     */
    private static Verifier verifierEC;
    private static Verifier verifierRSA;

    /**
     * verifyRule throws when a signature's keys do not include all four, so these parts of a rule
     * are covered by every accepted signature.
     */
    private final Set<String> REQUIRED_SIGNED_KEYS = ImmutableSet.of("hookpoint", "name", "callbacks", "conditions");

    /**
     * Top-level rule keys covered by the signature; other top-level keys are left out of the
     * signed text.
     */
    private final Set<String> keys;
    /**
     * Raw signature bytes handed to Signature.verify.
     */
    private final byte[] value;

    /**
     * Both properties are required in JSON; the constructor stores them as given, without copying
     * or null checks.
     */
    @JsonCreator
    public RuleSignature(@JsonProperty(value = "keys", required = true) Set<String> keys,
                         @JsonProperty(value = "value", required = true) byte[] value) {
        this.keys = keys;
        this.value = value;
    }


    /**
     * Verify the signature of a given rule. Note that we use the "raw data", i.e. the unprocessed JSON.
     */
    public boolean verifyRule(final String version, Rule rule) {
        // The version is checked first, so an unknown version fails with this message before any
        // key or normalization work.
        if (!version.equals(EC_SIGNATURE_VERSION) && !version.equals(RSA_SIGNATURE_VERSION)) {
            throw new RuleSignatureVerificationException("Unsupported version: " + version);
        }

        // Sets.difference gives the required keys absent from keys; for example keys {name,
        // hookpoint, callbacks} leaves {conditions}, and verification throws.
        Set<String> missingRequiredKeys = Sets.difference(REQUIRED_SIGNED_KEYS, this.keys);
        if (!missingRequiredKeys.isEmpty()) {
            throw new RuleSignatureVerificationException("Missing required keys: " + missingRequiredKeys);
        }

        // Normalization runs before the verifier is fetched, so malformed rule data is reported
        // even when no verifier can be built.
        String normalizedValue = normalizedValue(rule);
        Verifier v;
        try {
            v = getVerifier(version);
        } catch (GeneralSecurityException ex) {
            throw new RuleSignatureVerificationException("Could not instantiate verifier: " + ex.getMessage(), ex);
        }
        try {
            // Returns false for a well-formed signature that does not match; malformed signature
            // bytes raise GeneralSecurityException, wrapped below.
            return v.verify(value, normalizedValue);
        } catch (GeneralSecurityException ex) {
            throw new RuleSignatureVerificationException("Call to verify failed: " + ex.getMessage(), ex);
        }
    }

    /**
     * Converts the raw JSON tree to a Map and normalizes only the signed top-level keys, starting
     * at level 1. Example: raw {"name":"x","enabled":true,"hookpoint":"h"} with keys {hookpoint,
     * name} gives {"hookpoint":"h","name":"x"}; the boolean is never visited because an excluded
     * entry returns null before its value is normalized.
     */
    public String normalizedValue(Rule rule) {
        try {
            return normalize(getObjectMapper().treeToValue(rule.rawData, Map.class), keys, 1);
        } catch (JsonProcessingException ex ) {
            throw new RuleSignatureVerificationException("Could not normalize rule keys", ex);
        }
    }

    /**
     * Nested maps keep every key; only the top level is filtered.
     */
    private static String normalize(Map<?, ?> map, int level) {
        return normalize(map, null, level);
    }

    private static String normalize(Map<?, ?> map, final Set<String> includeKeys, final int level) {
        if (level > MAX_NESTING_LEVEL) {
            throw new RuleSignatureVerificationException("Nesting level too deep");
        }
        // Entries are ordered by key through Comparable, giving an order independent of the map's
        // own; keys that cannot be compared with each other raise ClassCastException.
        TreeSet<Map.Entry<?, ?>> sortedEntrySet =
            Sets.newTreeSet(new Comparator<Map.Entry<?, ?>>() {
                @Override
                public int compare(Map.Entry<?, ?> o1, Map.Entry<?, ?> o2) {
                    return ((Comparable) o1.getKey()).compareTo(o2.getKey());
                }
            });
        sortedEntrySet.addAll(map.entrySet());

        Iterable<String> strings = Iterables.transform(sortedEntrySet, new Function<Map.Entry<?, ?>, String>() {
            @Override
            public String apply(Map.Entry<?, ?> input) {
                // Entries outside includeKeys become null and are dropped by skipNulls in the join
                // below.
                if (includeKeys != null && !includeKeys.contains(input.getKey())) {
                    return null;
                }
                // Keys go through normalizeStringOrNumber too, so a string key is written as a
                // quoted, escaped JSON string.
                return normalizeStringOrNumber(input.getKey()) + ':' + normalizeValue(input.getValue(), level+1);
            }
        });
        // A map with no entries, or with every key excluded, yields "{}".
        return '{' + Joiner.on(",").skipNulls().join(strings) + '}';
    }

    /**
     * Elements keep their order and none are filtered; [1,"a"] gives [1,"a"]. The depth check runs
     * per element, so an empty list never triggers it.
     */
    private static String normalize(Iterable<?> iterable, final int level) {
        Iterable<String> normalizedIterable = Iterables.transform(iterable,
            new Function<Object, String>() {
                @Override
                public String apply(Object input) {
                    return normalizeValue(input, level+1);
                }
            }
        );
        return '[' + Joiner.on(",").join(normalizedIterable) + ']';
    }

    /**
     * Only strings and numbers are accepted, and Jackson writes them as JSON text, so a string
     * gets quotes and escapes. Booleans and nulls anywhere in the signed part make normalization
     * throw.
     */
    private static String normalizeStringOrNumber(Object value) {
        if (value instanceof String || value instanceof Number) {
            try {
                return getObjectMapper().writeValueAsString(value);
            } catch (JsonProcessingException e) {
                throw new RuleSignatureVerificationException("Error converting to JSON the object " + value, e);
            }
        } else if (value == null) {
            throw new RuleSignatureVerificationException("Unexpected null value");
        }
        throw new RuleSignatureVerificationException("Unexpected value type: " + value.getClass());
    }

    private static String normalizeValue(Object value, final int level) {
        // Level grows by one here and again in the container call. A value inside nine maps below
        // the top one sits at level 20 and passes; a tenth map reaches 21 and throws.
        if (level > MAX_NESTING_LEVEL) {
            throw new RuleSignatureVerificationException("Nesting level too deep");
        }
        if (value instanceof Map) {
            return normalize((Map) value, level + 1);
        }
        if (value instanceof Iterable) {
            return normalize((Iterable<?>)value, level + 1);
        }
        return normalizeStringOrNumber(value);
    }

    /**
     * The mapper is created once under the class lock and then reused.
     */
    private static ObjectMapper getObjectMapper() {
        synchronized (RuleSignature.class) {
            if (objectMapper == null) {
                objectMapper = new ObjectMapper();
            }
        }
        return objectMapper;
    }

    /**
     * Prefers the EC version; any exception while building the EC verifier falls back to RSA, and
     * GeneralSecurityException is thrown only if both fail.
     */
    public static String getAvailableSignatureVersion() throws GeneralSecurityException {
        try {
            getVerifier(EC_SIGNATURE_VERSION);
            return  EC_SIGNATURE_VERSION;
        } catch (Exception ex) {
            try {
                getVerifier(RSA_SIGNATURE_VERSION);
                return RSA_SIGNATURE_VERSION;
            } catch (Exception e) {
                throw new GeneralSecurityException("No available signature algorithms");
            }
        }
    }

    /**
     * Each verifier is built on first use and cached; a failed construction leaves its field null,
     * so the next call tries again. An unknown version falls through the lock to the exception.
     */
    private static Verifier getVerifier(String version) throws GeneralSecurityException {
        synchronized (RuleSignature.class) {
            if (version.equals(EC_SIGNATURE_VERSION)) {
                if (verifierEC == null) {
                    verifierEC = new SHA512WithECDSAVerifier("MIGbMBAGByqGSM49AgEGBSuBBAAjA4GGAAQA39oWMHR8sxb9LRaM5evZ7mw03iwJ\n" +
                        "WNHuDeGqgPo1HmvuMfLnAyVLwaMXpGPuvbqhC1U65PG90bTJLpvNokQf0VMA5Tpi\n" +
                        "m+NXwl7bjqa03vO/HErLbq3zBRysrZnC4OhJOF1jazkAg0psQOea2r5HcMcPHgMK\n" +
                        "fnWXiKWnZX+uOWPuerE=\n");
                }
                return verifierEC;
            } else if (version.equals(RSA_SIGNATURE_VERSION)) {
                if (verifierRSA == null) {
                    verifierRSA = new SHA512WithRSAVerifier("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvk/Fwmuv1/l90AZe2kvO\n" +
                        "+aJsAB0Lobg99urn5MKBLI0JmW6g8NaNW7G+NGgU+4Ro4qQP3zL9B8FXU0RbKX7h\n" +
                        "YsAmBHtBwp6wCNeiLVLb8buH8fybJa4bruZmZ1wYN2HPMcSu95GwSIKm+Om3nq84\n" +
                        "GjpILgJbN8sGfHzNl7y1cJSj4H6YjAPKmPocJm9wpMb9GVbV/QPgwFPxhFPFijkZ\n" +
                        "/rnY4YVDb4lYsYmfUX8JGLSNMDmxtSWCwFsmtWp75p+76Xq0dGGZEKS/CGVwdNfA\n" +
                        "tq4p9Kkd4wcZWVWXZNryt2o3kWwt6Oz4dB9EBjjvSBbwlwp2weuCNf8MgMRgoE/9\n" +
                        "xwIDAQAB");
                }
                return verifierRSA;
            }
        }
        throw new GeneralSecurityException("Signature version " + version + " not supported");
    }

    interface Verifier {
        /**
         * Takes the signature bytes and the exact text that was signed.
         */
        boolean verify(byte[] signature, String data) throws GeneralSecurityException;
    }

    final static class SHA512WithECDSAVerifier implements Verifier {

        final static String PRODUCTION_PUBLIC_KEY =
                "MIGbMBAGByqGSM49AgEGBSuBBAAjA4GGAAQA39oWMHR8sxb9LRaM5evZ7mw03iwJ\n" +
                        "WNHuDeGqgPo1HmvuMfLnAyVLwaMXpGPuvbqhC1U65PG90bTJLpvNokQf0VMA5Tpi\n" +
                        "m+NXwl7bjqa03vO/HErLbq3zBRysrZnC4OhJOF1jazkAg0psQOea2r5HcMcPHgMK\n" +
                        "fnWXiKWnZX+uOWPuerE=\n";
        /**
         * Parsed once in the constructor from base64 X.509 key data; MIME decoding tolerates the
         * embedded line breaks.
         */
        final PublicKey publicKey;

        private SHA512WithECDSAVerifier(String pubKeyBase64) throws NoSuchAlgorithmException {
            byte[] decodedKeyData = Base64Variants.MIME.decode(pubKeyBase64);
            X509EncodedKeySpec spec = new X509EncodedKeySpec(decodedKeyData);
            KeyFactory kf = KeyFactory.getInstance("EC");
            try {
                this.publicKey = kf.generatePublic(spec);
            } catch (InvalidKeySpecException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public boolean verify(byte[] signature, String data) throws GeneralSecurityException {
            // A new Signature per call, because a Signature object holds state between initVerify,
            // update and verify.
            Signature sig = Signature.getInstance("SHA512withECDSA");
            sig.initVerify(this.publicKey);
            // The text is checked as UTF-8 bytes, so any difference in key order or escaping makes
            // verification fail.
            byte[] byteSignedData = data.getBytes(Charsets.UTF_8);
            sig.update(byteSignedData);
            return sig.verify(signature);
        }
    }

    final static class SHA512WithRSAVerifier implements Verifier {

        final static String PRODUCTION_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvk/Fwmuv1/l90AZe2kvO\n" +
                "+aJsAB0Lobg99urn5MKBLI0JmW6g8NaNW7G+NGgU+4Ro4qQP3zL9B8FXU0RbKX7h\n" +
                "YsAmBHtBwp6wCNeiLVLb8buH8fybJa4bruZmZ1wYN2HPMcSu95GwSIKm+Om3nq84\n" +
                "GjpILgJbN8sGfHzNl7y1cJSj4H6YjAPKmPocJm9wpMb9GVbV/QPgwFPxhFPFijkZ\n" +
                "/rnY4YVDb4lYsYmfUX8JGLSNMDmxtSWCwFsmtWp75p+76Xq0dGGZEKS/CGVwdNfA\n" +
                "tq4p9Kkd4wcZWVWXZNryt2o3kWwt6Oz4dB9EBjjvSBbwlwp2weuCNf8MgMRgoE/9\n" +
                "xwIDAQAB";

        final PublicKey publicKey;

        private SHA512WithRSAVerifier(String pubKeyBase64) throws NoSuchAlgorithmException {
            byte[] decodedKeyData = Base64Variants.MIME.decode(pubKeyBase64);
            X509EncodedKeySpec spec = new X509EncodedKeySpec(decodedKeyData);
            // Same steps as the EC verifier, with an RSA key factory.
            KeyFactory kf = KeyFactory.getInstance("RSA");
            try {
                this.publicKey = kf.generatePublic(spec);
            } catch (InvalidKeySpecException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public boolean verify(byte[] signature, String data) throws GeneralSecurityException {
            // A fresh Signature per call, for the same reason as in the EC verifier.
            Signature sig = Signature.getInstance("SHA512withRSA");
            sig.initVerify(this.publicKey);
            byte[] byteSignedData = data.getBytes(Charsets.UTF_8);
            sig.update(byteSignedData);
            return sig.verify(signature);
        }
    }

    /**
     * Signs text with a base64 PKCS#8 EC private key; its output checks against the EC verifier
     * when the matching public key and the same normalized text are used.
     */
    public static final class SHA512WithECDSASigner {

        final PrivateKey privateKey;
        SHA512WithECDSASigner(String privKeyBase64) throws NoSuchAlgorithmException {
            byte[] decodedKeyData = Base64Variants.MIME.decode(privKeyBase64);
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(decodedKeyData);
            KeyFactory kf = KeyFactory.getInstance("EC");
            try {
                this.privateKey = kf.generatePrivate(keySpec);
            } catch (InvalidKeySpecException e) {
                // An unreadable key spec is rethrown unchecked, as in both verifiers.
                throw new RuntimeException(e);
            }
        }

        public byte[] sign(String data) throws GeneralSecurityException {
            Signature sig = Signature.getInstance("SHA512withECDSA");
            sig.initSign(this.privateKey);
            byte[] byteSignedData = data.getBytes(Charsets.UTF_8);
            sig.update(byteSignedData);
            return sig.sign();
        }

    }

    /**
     * Tells Jackson to write a signature as a map of keys and value.
     */
    public static class RuleSignatureJacksonConverter
        implements Converter<RuleSignature, Map<String, Object>> {

        @Override
        public Map<String, Object> convert(RuleSignature value) {
            // ImmutableMap.of rejects null values, so a signature with null keys or value cannot
            // be serialized.
            return ImmutableMap.of("keys", value.keys, "value", value.value);
        }

        @Override
        public JavaType getInputType(TypeFactory typeFactory) {
            return typeFactory.constructType(RuleSignature.class);
        }

        @Override
        public JavaType getOutputType(TypeFactory typeFactory) {
            // Declares Map<String, Object> as the output so Jackson picks a map serializer.
            return typeFactory.constructMapType(Map.class, typeFactory.constructType(String.class),
                typeFactory.constructType(Object.class));
        }
    }


}
