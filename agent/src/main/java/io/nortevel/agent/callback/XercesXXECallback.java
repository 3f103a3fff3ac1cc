/*
 * Checks XML entity resolution made by a Xerces-style XMLEntityManager, one of three package
 * variants, for external entities that point outside the document's own protocol. doPre finds the
 * XMLInputSource among the intercepted call's arguments, reads it and the entity manager through
 * reflective wrappers, and returns NO_ACTION at each early exit. Both wrappers get their class
 * names from QUALIFIED_CLASSES, indexed by the pkg value fixed at construction. A case that
 * survives is passed on expanded: either to doWithBodyConsultation with a lazily expanded id, or
 * to the inherited doPre with a synthetic argument list.
 */
package io.nortevel.agent.callback;

import io.nortevel.agent.relocated.com.google.common.base.Objects;
import io.nortevel.agent.relocated.com.google.common.base.Supplier;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.rule.Rule;
import io.nortevel.agent.rule.RuleExecutionContext;
import io.nortevel.agent.rule.conditions.SimplifiedBindingAccessorsStore;
import io.nortevel.agent.spring.SpringHttpMessageConverterPayload;
import io.nortevel.agent.untyped.UntypedReference;
import io.nortevel.ecosystem.instrumentation.CallContext;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.io.InputStream;
import java.io.Reader;
import java.util.Map;

/**
 * XXE check on Xerces XMLEntityManager. data.package chooses which of the three class name sets
 * the untyped wrappers use.
 */
public class XercesXXECallback extends XXECallback {

    /**
     * Assigned once in the constructor and never null afterwards, so qualifiedNameFor can index
     * QUALIFIED_CLASSES without a null check.
     */
    private final Implementation pkg;

    /**
     * Constant names must match the data.package string exactly, case included, because the
     * constructor resolves them with valueOf.
     */
    private static enum Implementation {
        JDK ,
        SJSXP ,
        XERCES
    }

    /**
     * Only these two keys are mapped. qualifiedNameFor returns null for any other name.
     */
    private static final Map<Implementation, ? extends Map<String, String>> QUALIFIED_CLASSES =
            ImmutableMap.of(
                    Implementation.JDK ,
                    ImmutableMap.of(
                            "XMLEntityManager", "com.sun.org.apache.xerces.internal.impl.XMLEntityManager" ,
                            "XMLInputSource", "com.sun.org.apache.xerces.internal.xni.parser.XMLInputSource"
                    ) ,
                    Implementation.SJSXP,
                    ImmutableMap.of(
                            "XMLEntityManager", "com.sun.xml.stream.XMLEntityManager" ,
                            "XMLInputSource", "com.sun.xml.stream.xerces.xni.parser.XMLInputSource"
                    ) ,
                    Implementation.XERCES,
                    ImmutableMap.of(
                            "XMLEntityManager", "org.apache.xerces.impl.XMLEntityManager" ,
                            "XMLInputSource", "org.apache.xerces.xni.parser.XMLInputSource"
                    )
            );

    public XercesXXECallback(Rule rule, Map<String, Object> callbackDefinition) {
        super(rule, callbackDefinition);
        Map dataParams = getDataParameters(rule);
        Object packageValue = dataParams.get("package");
        if (packageValue == null || !(packageValue instanceof String)) {
            // A missing or non-String package value rejects the definition here, before pkg is
            // assigned.
            throw new BadCallbackDefinition("Expected a list on data['package'] to exit and have a String value");
        } else {
            // valueOf throws IllegalArgumentException for any name other than JDK, SJSXP or
            // XERCES, so rule construction fails.
            this.pkg = Implementation.valueOf((String) packageValue);
        }
    }

    @Override
    protected Map<String,Object> doPre(final RuleExecutionContext executionCtx,
            final CallContext.Enter callCtx, SimplifiedBindingAccessorsStore store) {
        // a leading boolean argument shifts the remaining arguments by one
        int pOffset = (callCtx.argumentAt(0) instanceof Boolean) ? 1 : 0;
        // Example: arguments (true, "ext", src) give pOffset 1, so name is "ext". The cast fails
        // with ClassCastException if that slot holds a non-String.
        String name = (String) callCtx.argumentAt(pOffset + 0);
        // "[xml]" is not a real system id; nothing to check
        if ("[xml]".equals(name)) {
            return NO_ACTION;
        }

        // consultBody is inherited state. With it off, only calls made while a Spring message
        // converter is running are checked.
        if (!consultBody && !SpringHttpMessageConverterPayload.isConverterExecuting()) {
            logger.debug("Body is not being consulted, and a Spring HttpMessageConverter" +
                    " is not running, so assuming the XML file being parsed is not user" +
                    " input. Skipping callback");
            return NO_ACTION;
        }

        // The input source is looked for at offset + 2 first, then at offset + 1. It is matched by
        // simple name, so any of the three packages' classes qualifies.
        Object xmlInputSourceObj = callCtx.argumentAt(pOffset + 2);
        // Only the simple class name is compared, so the object's package is not checked against
        // pkg here.
        if (xmlInputSourceObj == null || !"XMLInputSource".equals(xmlInputSourceObj.getClass().getSimpleName())) {
            xmlInputSourceObj = callCtx.argumentAt(pOffset + 1);
        }

        if (xmlInputSourceObj == null || !"XMLInputSource".equals(xmlInputSourceObj.getClass().getSimpleName())) {
            logger.info("Could not find XMLInputSource argument");
            return NO_ACTION;
        }

        // Properties are read reflectively under the class name that pkg selects, so the object's
        // real class and the configured package must agree.
        UntypedXMLInputSource inputSource = new UntypedXMLInputSource(xmlInputSourceObj, qualifiedNameFor("XMLInputSource"));

        // When a stream is already open, the parser reads from it and not from the system id, so
        // there is no resolution to check.
        if (inputSource.getCharacterStream() != null || inputSource.getByteStream() != null) {
            logger.debug("Skipping action because of the xml input source %s is already open", xmlInputSourceObj);
            return NO_ACTION;
        }

        // getThis() is the intercepted XMLEntityManager instance itself, used below for its
        // expandSystemId method.
        final UntypedXMLEntityManager entityManager = new UntypedXMLEntityManager(
                callCtx.getThis(), qualifiedNameFor("XMLEntityManager"));

        final String systemId = inputSource.getSystemId();
        // A null system id leaves nothing to expand or compare.
        if (systemId == null) {
            logger.debug("No systemId, skipping callback");
            return NO_ACTION;
        }

        final String baseSystemId = inputSource.getBaseSystemId();

        // The result is never null, because systemId was checked above and is returned unchanged
        // when expansion fails.
        Supplier<String> expandedIdProvider = new Supplier<String>() {
            @Override
            public String get() {
                String expandedSystemId = entityManager.expandSystemId(systemId,
                    baseSystemId);
                if (expandedSystemId == null) {
                    // fall back to the unexpanded system id
                    expandedSystemId = systemId;
                }
                return expandedSystemId;
            }
        };

        // The supplier is passed unevaluated, so in this branch expansion happens only if get() is
        // called.
        if (consultBody) {
            return doWithBodyConsultation(executionCtx, callCtx, store,
                    baseSystemId, systemId, expandedIdProvider);
        }

        // Expansion is forced here because both the protocol comparison and the synthetic call
        // need the resolved id.
        String expandedId = expandedIdProvider.get();

        String protocolBase;
        // Without a base id, the protocol comparison is skipped and the check always runs.
        if (baseSystemId != null) {
            String expandedBaseSystemId = entityManager.expandSystemId(baseSystemId, null);
            // A base id that cannot be expanded is treated as the "file" protocol. A local
            // document therefore does not pass this check silently when its entity also resolves
            // to "file".
            if (expandedBaseSystemId == null) {
                protocolBase = "file";
            } else {
                protocolBase = extractProtocolFromURI(expandedBaseSystemId);
            }
            String protocolNew = extractProtocolFromURI(expandedId);
            // Objects.equal also counts two nulls as equal, so two ids with no extractable
            // protocol skip the check too.
            if (Objects.equal(protocolBase, protocolNew)) {
                logger.debug("Skipping action because there is a base system id and the " +
                        "protocol didn't change: base=%s system=%s", baseSystemId, systemId);
                return NO_ACTION;
            }
        }

        // The original arguments are replaced by the expanded id at index 0 and placeholder text
        // at index 1. The inherited doPre therefore sees the resolved URI, not the entity
        // manager's own parameters.
        CallContext.Enter fakeEnter = new CallContext.Enter(callCtx.getThis(),
                callCtx.getMethod(),
                new Object[]{expandedId, "<body was not inspected>"});
        return super.doPre(executionCtx, fakeEnter, store);
    }

    /**
     * The inner map holds only "XMLEntityManager" and "XMLInputSource"; any other name yields
     * null.
     */
    private String qualifiedNameFor(String clazz) {
        return QUALIFIED_CLASSES.get(pkg).get(clazz);
    }

    /**
     * Each getter reads one named property of the wrapped XMLInputSource, typed to the expected
     * Java class.
     */
    static class UntypedXMLInputSource extends UntypedReference {
        public UntypedXMLInputSource(Object object, String clazz) {
            super(object, clazz);
        }

        public String getSystemId() {
            return getProperty("systemId", String.class);
        }

        public String getBaseSystemId() {
            return getProperty("baseSystemId", String.class);
        }

        public Reader getCharacterStream() {
            return getProperty("characterStream", Reader.class);
        }

        public InputStream getByteStream() {
            return getProperty("byteStream", InputStream.class);
        }
    }

    /**
     * Wraps the live entity manager so its expandSystemId can be invoked without linking against
     * any of the three packages at compile time.
     */
    static class UntypedXMLEntityManager extends UntypedReference {
        private static final Logger LOGGER =
                LoggerFactory.get(UntypedXMLEntityManager.class);
        /**
         * Parameter lists for the two expandSystemId signatures; which one is used depends on
         * whether a strict field is declared.
         */
        private static final Class<?>[] EXPAND_SYSTEM_ID_WITH_STRICT_PARAM_TYPES =
                new Class<?>[]{String.class, String.class, boolean.class};
        private static final Class<?>[] EXPAND_SYSTEM_ID_PARAM_TYPES =
                new Class<?>[]{String.class, String.class};

        public UntypedXMLEntityManager(Object object, String clazz) {
            super(object, clazz);
        }

        /**
         * Only called after hasStrictField succeeds. fStrictURI is preferred when both fields
         * exist, otherwise fStrict is read.
         */
        private boolean isStrict() {
            if (!hasStrictField()) {
                return false;
            }
            String fieldName = "fStrictURI";
            try {
                // getDeclaredField sees only fields declared directly on objectClass, not
                // inherited ones.
                objectClass.getDeclaredField(fieldName);
            } catch (NoSuchFieldException nfe) {
                fieldName = "fStrict";
            }
            return getPrivateField(fieldName, Boolean.class).booleanValue();
        }

        // whether this XMLEntityManager variant takes a strict flag in expandSystemId
        private boolean hasStrictField() {
            // fStrict is tried first, then fStrictURI; either one counts as a strict variant.
            try {
                objectClass.getDeclaredField("fStrict");
                return true;
            } catch (NoSuchFieldException nfe) {
                try {
                    objectClass.getDeclaredField("fStrictURI");
                    return true;
                } catch (NoSuchFieldException nfe2) {
                    return false;
                }
            }
        }

        /**
         * Any reflective failure is logged and returned as null. Callers treat null as a failed
         * expansion.
         */
        public String expandSystemId(String systemId, String baseSystemId) {
            try {
                // isStrict() runs inside the try, so a RuntimeException from reading the flag is
                // also logged and turned into null.
                if (hasStrictField()) {
                    return (String) invokeMethodStatic(objectClass, "expandSystemId",
                        EXPAND_SYSTEM_ID_WITH_STRICT_PARAM_TYPES , systemId, baseSystemId,
                        isStrict());
                } else {
                    // Variants with no strict field take only the system id and the base id.
                    return (String) invokeMethodStatic(objectClass, "expandSystemId",
                        EXPAND_SYSTEM_ID_PARAM_TYPES, systemId, baseSystemId);
                }
            } catch (RuntimeException rte) {
                LOGGER.info(rte, "Failure expanding systemId. base=%s, system=%s", baseSystemId, systemId);
                return null;
            }
        }
    }
}
