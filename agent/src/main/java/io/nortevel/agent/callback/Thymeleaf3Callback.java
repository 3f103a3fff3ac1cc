/*
 * Protects Thymeleaf 3 text tag processors by wrapping the structure handler they receive before
 * they run. When the processor is judged dangerous, doPre replaces the call's last argument with
 * an instance of a wrapper class generated with Byte Buddy. The wrapper sends
 * setBody(CharSequence, boolean) to SetBodyHandler and sends every other interface method to the
 * original handler. SetBodyHandler looks for suspicious request parameter values in the body,
 * records an attack, and HTML-escapes those values when the rule blocks. Wrapper classes are built
 * once per class loader and cached, and each wrapper instance gets its handler and then its
 * delegate before it is used.
 */
package io.nortevel.agent.callback;

import io.nortevel.agent.relocated.com.blogspot.mydailyjava.weaklockfree.WeakConcurrentMap;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.relocated.com.google.common.collect.Lists;
import io.nortevel.agent.relocated.net.bytebuddy.ByteBuddy;
import io.nortevel.agent.relocated.net.bytebuddy.description.modifier.Visibility;
import io.nortevel.agent.relocated.net.bytebuddy.dynamic.DynamicType;
import io.nortevel.agent.relocated.net.bytebuddy.implementation.FieldAccessor;
import io.nortevel.agent.relocated.net.bytebuddy.implementation.InvocationHandlerAdapter;
import io.nortevel.agent.relocated.net.bytebuddy.implementation.MethodDelegation;
import io.nortevel.agent.relocated.net.bytebuddy.implementation.bytecode.assign.Assigner;
import io.nortevel.agent.relocated.net.bytebuddy.matcher.ElementMatchers;
import io.nortevel.agent.rule.Rule;
import io.nortevel.agent.rule.RuleExecutionContext;
import io.nortevel.agent.untyped.UntypedReference;
import io.nortevel.ecosystem.instrumentation.CallContext;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Subclasses supply only isDangerous; wrapping, detection and escaping are shared.
 */
public abstract class Thymeleaf3Callback extends Callback.IgnoringSimplifiedbindingAccessorStore {
    public static final String STRUCTURE_HANDLER_CLASS_NAME =
            "org.thymeleaf.processor.element.IElementTagStructureHandler";

    /**
     * Static, so one cache serves every instance of every subclass.
     */
    private static final SuspiciousParameters.SuspiciousParametersCache SUSPICIOUS_PARAMETERS_CACHE =
            new SuspiciousParameters.SuspiciousParametersCache();

    private final boolean debug;
    private final RegexpPatterns regexpPatterns;
    private final SuspiciousParameters suspiciousParameters;

    /**
     * One generated wrapper class per class loader, with class loaders held as weak keys.
     */
    private final WeakConcurrentMap<ClassLoader, Class> structHandlerWrapperClasses =
            new WeakConcurrentMap.WithInlinedExpunction<ClassLoader, Class>();

    public Thymeleaf3Callback(Rule rule, Map<String, Object> parameters) {
        super(rule);
        // Debug mode is on only when the parameter is the Boolean TRUE value; a string such as
        // "true" leaves it off.
        debug = Boolean.TRUE.equals(parameters.get("debug"));
        regexpPatterns = new RegexpPatterns(rule);
        suspiciousParameters = new SuspiciousParameters(
                SUSPICIOUS_PARAMETERS_CACHE,
                new SuspiciousParameters.RegexpSuspiciousParamCalculator(regexpPatterns)
        );
    }

    @SuppressWarnings("unused")
    public static class ForStandardUTextTagProcessor extends Thymeleaf3Callback {
        public ForStandardUTextTagProcessor(Rule rule, Map<String, Object> parameters) {
            super(rule, parameters);
        }

        @Override
        boolean isDangerous(Object thiz) {
            // Always true, so every call to this processor gets a wrapped handler.
            return true;
        }
    }

    @SuppressWarnings("unused")
    public static class ForStandardTextTagProcessor extends Thymeleaf3Callback {
        public ForStandardTextTagProcessor(Rule rule, Map<String, Object> parameters) {
            super(rule, parameters);
        }

        @Override
        boolean isDangerous(Object thiz) {
            // templateMode is read by property name through UntypedReference, because the
            // processor type is only known at run time.
            UntypedReference stdTextTagProcessor = new UntypedReference(thiz);
            Object templateMode = stdTextTagProcessor.getProperty("templateMode");
            // Only the RAW template mode counts as dangerous; any other mode leaves the call
            // unchanged.
            return ((Enum<?>)templateMode).name().equals("RAW");
        }
    }


    @Override
    public boolean shouldPreRun() {
        return true;
    }

    @Override
    protected Map<String, Object> doPre(RuleExecutionContext executionCtx, CallContext.Enter callCtx) {


        // Processors that are not dangerous run with their original arguments.
        if (!isDangerous(callCtx.getThis())) {
            return NO_ACTION;
        }

        // retrieve the IElementTagStructureHandler param that must be modified to wrap
        // setBody invocations
        Object structureHandler = callCtx.argumentAt(callCtx.getArguments().length - 1);
        Object wrappedStructureHandler;
        // Runtime exceptions pass through unchanged, and checked ones from reflective
        // instantiation are wrapped, because doPre declares none.
        try {
            wrappedStructureHandler = wrap(executionCtx, structureHandler);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new UndeclaredThrowableException(e);
        }

        // A copy of the arguments in which the last one, the structure handler, is replaced by its
        // wrapper.
        ArrayList<Object> newArgs = Lists.newArrayList(callCtx.getArguments());
        newArgs.set(newArgs.size() - 1, wrappedStructureHandler);

        return changeArgsAction(newArgs);
    }

    abstract boolean isDangerous(Object thiz);

    private Object wrap(RuleExecutionContext execCtx, Object structureHandler)
            throws IllegalAccessException, InstantiationException {
        Class<? extends Thymeleaf3Callback.SettableDelegateAndHandler> wrapperClazz =
                getOrCreateWrapperClass(structureHandler.getClass().getClassLoader());
        // Works through newInstance because the generated class extends Object and gets its
        // implicit no-argument constructor.
        Thymeleaf3Callback.SettableDelegateAndHandler settableHandler = wrapperClazz.newInstance();
        // The handler keeps its own reference to the original handler, while the delegate field
        // serves every other interface method.
        settableHandler.setHandler(new SetBodyHandler(execCtx, structureHandler));

        settableHandler.setDelegate(structureHandler);
        return settableHandler;
    }

    // Blocking is done by escaping the body in SetBodyHandler, so the original return is kept
    @Override
    protected Map<String, Object> handleBlocking(Map<String, Object> originalReturn,
                                                 RuleExecutionContext executionCtx) {
        return originalReturn;
    }

    /**
     * Parameter types that identify the setBody overload which SetBodyHandler checks.
     */
    private static final Class<?>[] SET_BODY_ARGS = new Class<?>[] {
            CharSequence.class,
            boolean.class
    };


    private class SetBodyHandler implements InvocationHandler {
        final RuleExecutionContext executionContext;
        final Object delegate;

        private SetBodyHandler(RuleExecutionContext executionContext, Object delegate) {
            this.executionContext = executionContext;
            this.delegate = delegate;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Calls that are not setBody(CharSequence, boolean) are passed to the original handler
            // unchanged.
            if (!"setBody".equals(method.getName()) ||
                    !Arrays.equals(method.getParameterTypes(), SET_BODY_ARGS)) {
                return method.invoke(delegate, args);
            }

            CharSequence seq = (CharSequence) args[0];

            if (seq == null) {
                return null;
            }

            // Converted to a String for matching and escaping, while args[0] still holds the
            // original sequence.
            seq = seq.toString();

            // Keeps only the suspicious parameter values that appear in the body; for example, a
            // value "<b>" counts only if "<b>" occurs in the text.
            Set<String> suspiciousParamsInSubject =
                    suspiciousParameters.getSuspiciousParamValues(executionContext)
                            .subsetOfParamsIncludedIn((String)seq);
            if (suspiciousParamsInSubject.isEmpty()) {
                return method.invoke(delegate, args);
            }

            Map<String, ?> attackData = createAttackData(suspiciousParamsInSubject,
                    (String)seq);
            // The attack is recorded in both modes, before the block setting is checked.
            recordAttack(executionContext, attackData);

            // Without blocking, the original body is written as it was.
            if (!rule.block) {
                return method.invoke(delegate, args);
            }

            // Only the suspicious values found in the body are HTML-escaped; the rest of the text
            // is kept.
            String newArg =
                    SuspiciousParameters.escapeContainedSuspiciousParams(suspiciousParamsInSubject,
                            (String) seq,
                            SuspiciousParameters.HtmlEscaperFunction.INSTANCE);
            if (debug) {
                newArg = "(escaped by Nortevel) " + newArg;
            }
            logger.debug("Delegating to original setBody() with new string '%s'", newArg);
            // The escaped text replaces the body, and the original boolean argument is passed on.
            return method.invoke(delegate, newArg, args[1]);
        }

        private Map<String, ?> createAttackData(Set<String> relevantSuspiciousParams,
                                                String subject) {
            // The reported pattern is the one matching the first value the set's iterator returns,
            // so with several values only one pattern is named.
            Pattern matchingPattern = regexpPatterns
                    .findMatchingPattern(relevantSuspiciousParams.iterator().next()).get();
            return ImmutableMap.of("found", matchingPattern.toString(),
                    "payload", subject);
        }
    }

    private Class<? extends Thymeleaf3Callback.SettableDelegateAndHandler> getOrCreateWrapperClass(ClassLoader classLoader) {

        // Returns the class already built for this loader, so each loader normally gets a single
        // generated type.
        Class storedClass = structHandlerWrapperClasses.get(classLoader);

        if (storedClass != null) {
            return storedClass;
        }

        Class<?> interfaceClass;

        try {
            // The interface is loaded through the handler's own class loader, so the generated
            // class implements the same interface type that the handler implements.
            interfaceClass = classLoader.loadClass(STRUCTURE_HANDLER_CLASS_NAME);
        } catch (ClassNotFoundException e) {
            // rethrow
            throw new UndeclaredThrowableException(e);
        }

        // Defines private handler and delegate fields, setters for both, delegation of the
        // interface's declared methods to delegate, and routing of setBody(CharSequence, boolean)
        // through handler.
        DynamicType.Unloaded<?> type = new ByteBuddy().
                subclass(Object.class).
                implement(interfaceClass).
                defineField("handler", InvocationHandler.class, Visibility.PRIVATE).
                defineField("delegate", interfaceClass, Visibility.PRIVATE).
                implement(SettableDelegateAndHandler.class).

                // generating delegating methods

                method(ElementMatchers.named("setHandler")).
                intercept(FieldAccessor.ofField("handler").setsArgumentAt(0)).
                method(ElementMatchers.named("setDelegate")).
                intercept(FieldAccessor.ofField("delegate").
                        withAssigner(Assigner.DEFAULT, Assigner.Typing.DYNAMIC).
                        setsArgumentAt(0)).
                method(ElementMatchers.isDeclaredBy(interfaceClass)).
                intercept(MethodDelegation.toField("delegate")).
                method(ElementMatchers.named("setBody").and(ElementMatchers.takesArguments(CharSequence.class, boolean.class))).
                intercept(InvocationHandlerAdapter.toField("handler")).
                make();

        // The type is loaded against the handler's class loader and cached under that loader.
        Class newClass = type.load(classLoader).getLoaded();
        structHandlerWrapperClasses.put(classLoader, newClass);
        return newClass;
    }

    /**
     * Lets agent code set the generated fields through a type that it knows at compile time.
     */
    public interface SettableDelegateAndHandler {
        void setHandler(InvocationHandler handler);
        void setDelegate(Object delegate);
    }
}
