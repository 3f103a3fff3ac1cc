/*
 * Connects servlet advice to the agent's request tracking and body hooks. registerRequest builds
 * an HttpReqContext from untyped views of the request and response and hands it to the
 * RequestRegisteringHooks. clearRequest closes a still-open notifying response before clearing
 * that context, and parametersRead runs the parameters hook point. wrapRequest and wrapResponse
 * replace the servlet objects with body-capturing or body-notifying wrappers. Those wrapper
 * classes are injected as raw bytes into the servlet class loader and built through a Byte Buddy
 * factory that is cached per loader. Each wrapper receives a listener enum whose empty methods are
 * targets of the HookSpecs built here, so the body read and write hook points run for the current
 * request. One static flag turns off both kinds of wrapping after any wrapping failure.
 */
package io.nortevel.agent.framework.generic_servlet;

import io.nortevel.agent.HookPoints;
import io.nortevel.agent.backend.GlobalExceptionReporter;
import io.nortevel.agent.framework.Framework;
import io.nortevel.agent.framework.HttpReqContext;
import io.nortevel.agent.logging.BootLoggerImpl;
import io.nortevel.agent.relocated.com.google.common.base.Function;
import io.nortevel.agent.relocated.com.google.common.cache.CacheBuilder;
import io.nortevel.agent.relocated.com.google.common.cache.CacheLoader;
import io.nortevel.agent.relocated.com.google.common.cache.LoadingCache;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableSet;
import io.nortevel.agent.relocated.com.google.common.collect.Maps;
import io.nortevel.agent.relocated.com.google.common.io.ByteStreams;
import io.nortevel.agent.relocated.net.bytebuddy.ByteBuddy;
import io.nortevel.agent.relocated.net.bytebuddy.description.field.FieldDescription;
import io.nortevel.agent.relocated.net.bytebuddy.description.type.TypeDescription;
import io.nortevel.agent.relocated.net.bytebuddy.dynamic.DynamicType;
import io.nortevel.agent.relocated.net.bytebuddy.dynamic.loading.ClassInjector;
import io.nortevel.agent.relocated.net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import io.nortevel.agent.relocated.net.bytebuddy.dynamic.scaffold.InstrumentedType;
import io.nortevel.agent.relocated.net.bytebuddy.implementation.Implementation;
import io.nortevel.agent.relocated.net.bytebuddy.implementation.LoadedTypeInitializer;
import io.nortevel.agent.relocated.net.bytebuddy.implementation.MethodCall;
import io.nortevel.agent.relocated.net.bytebuddy.implementation.bytecode.assign.Assigner;
import io.nortevel.agent.relocated.net.bytebuddy.matcher.ElementMatchers;
import io.nortevel.agent.relocated.net.bytebuddy.utility.RandomString;
import io.nortevel.agent.untyped.UntypedHttpServletRequest;
import io.nortevel.agent.untyped.UntypedHttpServletResponse;
import io.nortevel.ecosystem.instrumentation.CallContext;
import io.nortevel.ecosystem.instrumentation.ExecutablePayload;
import io.nortevel.ecosystem.instrumentation.HookSpec;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.nortevel.agent.framework.boot.StoredBodyListener;
import java.io.nortevel.agent.framework.boot.StoredBodySupplier;
import java.io.nortevel.agent.framework.generic_servlet.boot.AbstractServletByteBuddyAdviceSupport;
import java.io.nortevel.agent.instrumentation.boot.AbstractCallbackDispatcher;
import java.io.nortevel.agent.instrumentation.boot.BlockedByNortevelAdviceException;
import java.io.nortevel.agent.logging.boot.BootLogger;
import java.io.nortevel.agent.untyped.boot.InvocationBridge;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public final class ServletByteBuddyAdviceSupportImpl
        extends AbstractServletByteBuddyAdviceSupport {

        /**
         * Holds the current request context: doRegisterRequest sets it, clearRequest clears it,
         * and isInRequest, parametersRead and the body payloads read it.
         */
        private final RequestRegisteringHooks framework;

    /**
     * Globally enables request wrapping; disabled by the
     * NORTEVEL_DISABLE_REQUEST_WRAPPING system property or after a wrapping failure.
     */
    public static volatile boolean ENABLE_REQUEST_WRAPPING =
            !"true".equalsIgnoreCase(
                    System.getProperty("NORTEVEL_DISABLE_REQUEST_WRAPPING"));


    /**
     * Receives the failures that registerRequest, wrapRequest, wrapResponse and clearRequest
     * swallow; parametersRead only logs its failures.
     */
    private final GlobalExceptionReporter globalExceptionReporter;
    private final Logger logger = LoggerFactory.get(ServletByteBuddyAdviceSupportImpl.class);

    /**
     * Boot-side logger passed into every generated body-capturing request, named after that
     * wrapper class.
     */
    private final BootLogger bodyCapturingLogger = new BootLoggerImpl(
            LoggerFactory.get("io.nortevel.agent.framework.generic_servlet" +
                    ".BodyCapturingHttpServletRequest"));
    /**
     * BODY_NOTIFYING_CLASS is a compile-time constant, so it is usable here even though it is
     * declared further down.
     */
    private final BootLogger bodyNotifyingLogger = new BootLoggerImpl(
            LoggerFactory.get(BODY_NOTIFYING_CLASS));

    public ServletByteBuddyAdviceSupportImpl(
            RequestRegisteringHooks framework,
            GlobalExceptionReporter globalExceptionReporter) {
        this.framework = framework;
        this.globalExceptionReporter = globalExceptionReporter;
    }

    /**
     * Hooks the listener that the body-capturing request notifies when the application starts
     * reading the body, so that requestBodyReadStart runs for the current request.
     */
    public static HookSpec createBodyReadStartHookSpec(Framework framework) {
        // The hook matches the listener class by name plus its no-argument method. All four specs
        // share one payload class and differ only in the BodyHookPoint they pass.
        return new HookSpec(
                CallHookPointBodyReadListener.class.getName(),
                "onBodyStart()",
                new BodyHookPointExecutablePayload(framework, BodyHookPoint.READ_START));
    }

    /**
     * Runs requestBodyReadEnd when the application has read the whole body (or closed it).
     */
    public static HookSpec createBodyReadEndHookSpec(Framework framework) {
        return new HookSpec(
                CallHookPointBodyReadListener.class.getName(),
                "onBodyEnd()",
                new BodyHookPointExecutablePayload(framework, BodyHookPoint.READ_END));
    }

    /**
     * Runs responseBodyWriteStart when the write listener is told that the response body starts.
     */
    public static HookSpec createBodyWriteStartHookSpec(Framework framework) {
        return new HookSpec(
                CallHookPointBodyWriteListener.class.getName(),
                "onBodyStart()",
                new BodyHookPointExecutablePayload(framework, BodyHookPoint.WRITE_START));
    }

    /**
     * Runs responseBodyWriteEnd when the write listener is told that the response body ends.
     */
    public static HookSpec createBodyWriteEndHookSpec(Framework framework) {
        return new HookSpec(
                CallHookPointBodyWriteListener.class.getName(),
                "onBodyEnd()",
                new BodyHookPointExecutablePayload(framework, BodyHookPoint.WRITE_END));
    }

    @Override
    public boolean isInRequest() {
        // True while the hooks hold a context, that is, between registerNewRequest and
        // clearCurrentRequest.
        return framework.getCurrentReqContext() != null;
    }

    @Override
    public boolean registerRequest(String contextPath,
                                   Object httpServletRequest,
                                   Class<?> httpServletRequestClass,
                                   Object httpServletResponse,
                                   Class<?> httpServletResponseClass) {
        // Returns true only when Nortevel blocked the request, so the caller skips the filter or
        // servlet body. Any other failure is reported and yields false, and the request proceeds
        // unblocked.
        try {
            doRegisterRequest(contextPath,
                    httpServletRequest,
                    httpServletRequestClass,
                    httpServletResponse,
                    httpServletResponseClass);
        } catch (BlockedByNortevelAdviceException e) {
            logger.debug("doRegisterRequest has thrown " +
                    "BlockedByNortevelAdviceException, the body of doFilter/service " +
                    "will be skipped (but the exception will be swallowed)");
            return true;
        } catch (Throwable e) {
            logger.warn(e, "registerRequest has failed. Swallowing exception: %s",
                    e.getMessage());
            globalExceptionReporter.report(e);
        }
        return false;
    }

    @Override
    public Object wrapRequest(Object httpServletRequest,
                              Class<?> httpServletRequestWrapperClass) {
        // With wrapping off, the original request is returned untouched, so no body read hooks
        // fire for it.
        if (!ENABLE_REQUEST_WRAPPING) {
            return httpServletRequest;
        }

        try {
            return doWrapRequest(httpServletRequest,
                    httpServletRequestWrapperClass);
        } catch (Throwable t) {
            // The flag is static, so one failure disables wrapping for all later requests in every
            // class loader. Being volatile, the change is seen by other request threads.
            ENABLE_REQUEST_WRAPPING = false;
            logger.warn(t, "wrapRequest has failed. Swallowing exception and " +
                    "disabling request wrapping", t.getMessage());
            globalExceptionReporter.report(t);
        }
        // On failure the caller gets back the unwrapped request, and the application goes on with
        // it.
        return httpServletRequest;
    }

    /**
     * Wraps the response so that the body write hook points run; like request wrapping, a failure
     * turns all later wrapping off.
     */
    @Override
    public Object wrapResponse(Object httpServletResponse,
                               Class<?> httpServletResponseWrapperClass) {
        if (!ENABLE_REQUEST_WRAPPING) {
            return httpServletResponse;
        }

        try {
            // Gets the notifying factory for the wrapper class's loader, building it on first use,
            // and calls its generated apply. The response must be element 0 of the array, because
            // the generated method ignores the first argument.
            return cachedBodyNotifyingFactory
                    .get(httpServletResponseWrapperClass.getClassLoader())
                    .apply(null, new Object[]{httpServletResponse});
        } catch (Throwable t) {
            ENABLE_REQUEST_WRAPPING = false;
            logger.warn(t, "wrapResponse has failed. Swallowing exception and " +
                    "disabling request wrapping", t.getMessage());
            globalExceptionReporter.report(t);
        }
        return httpServletResponse;
    }

    private Object doWrapRequest(Object httpServletRequest,
                                 Class<?> httpServletRequestWrapperClass)
            throws ExecutionException {
        // The loader of the wrapper class given by the advice, not the loader of the request
        // object, decides where the wrapper classes are defined.
        ClassLoader servletClassloader = httpServletRequestWrapperClass
                .getClassLoader();

        // A loader failure surfaces as ExecutionException or an unchecked cache exception, and
        // wrapRequest catches it.
        InvocationBridge<Void, Object> bodyCapturingFactory =
                cachedBodyCapturingFactory.get(servletClassloader);
        return bodyCapturingFactory.apply(null,
                new Object[]{httpServletRequest});
    }

    /**
     * Weak keys compare loaders by identity and let a loader be collected once nothing else refers
     * to it. Soft values let a factory be dropped under memory pressure. A later load then finds
     * the factory class already defined and only instantiates it. Concurrent lookups of one loader
     * wait for a single load.
     */
    private final LoadingCache<ClassLoader, InvocationBridge<Void, Object>>
            cachedBodyCapturingFactory =
            CacheBuilder
            .newBuilder()
            .weakKeys()
            .softValues()
            .build(new CacheLoader<ClassLoader, InvocationBridge<Void, Object>>()
                    {
                @Override
                public InvocationBridge<Void, Object> load(ClassLoader cl)
                        throws Exception {
                    return createBodyCapturingFactory(cl);

                }
            });

    /**
     * The same for the response wrapper.
     */
    private final LoadingCache<ClassLoader, InvocationBridge<Void, Object>>
            cachedBodyNotifyingFactory = CacheBuilder.newBuilder().weakKeys().softValues()
            .build(new CacheLoader<ClassLoader, InvocationBridge<Void, Object>>() {
                @Override
                public InvocationBridge<Void, Object> load(ClassLoader cl) throws Exception {
                    // The response listener enum becomes the wrapper's third constructor argument,
                    // after the wrapped response and the logger.
                    return createFactory(cl, BODY_NOTIFYING_FACTORY_CLASS, BODY_NOTIFYING_CLASS,
                            bodyNotifyingLogger, CallHookPointBodyWriteListener.INSTANCE);
                }
            });

    /**
     * Also the prefix of its nested stream and reader wrapper classes in the injected set.
     */
    private static final String BODY_CAPTURING_CLASS =
            "io.nortevel.agent.framework.generic_servlet.BodyCapturingHttpServletRequest";
    /**
     * Fixed name of the generated factory; createFactory first tries to load this name, so a
     * factory defined earlier in the same loader is reused rather than redefined.
     */
    private static final String BODY_CAPTURING_FACTORY_CLASS =
            "io.nortevel.agent.framework.generic_servlet.generated" +
            ".BodyCapturingFactory";
    private static final String BODY_NOTIFYING_CLASS =
            "io.nortevel.agent.framework.generic_servlet.BodyNotifyingHttpServletResponse";
    private static final String BODY_NOTIFYING_FACTORY_CLASS =
            "io.nortevel.agent.framework.generic_servlet.generated" +
            ".BodyNotifyingFactory";

    /**
     * Maps.asMap returns a live view, so each value lookup calls the function and re-reads the
     * bytes from the agent's resources. The set holds both wrappers together with their nested and
     * shared classes, so one injectRaw call defines all of them.
     */
    private static final Map<String, byte[]> CLASSES_TO_INJECT =
            Maps.asMap(
            ImmutableSet.of(
                            BODY_CAPTURING_CLASS + "$ServletInputStreamWrapper",
                            BODY_CAPTURING_CLASS + "$BufferedReaderWrapper",
                            "io.nortevel.agent.framework.StoredByteBody",
                            "io.nortevel.agent.framework.StoredCharBody",
                            "io.nortevel.agent.framework.StoredBodyNotifier",
                            BODY_CAPTURING_CLASS,
                            BODY_NOTIFYING_CLASS + "$ServletOutputStreamWrapper",
                            BODY_NOTIFYING_CLASS + "$PrintWriterWrapper",
                            BODY_NOTIFYING_CLASS),
            new Function<String, byte[]>() {
                @Override
                public byte[] apply(String input) {
                    // For example, io.nortevel.agent.framework.StoredByteBody is read from
                    // io/nortevel/agent/framework/StoredByteBody_.class.
                    String resource = input.replace(".", "/") + "_.class";
                    try (InputStream stream =
                            getClass().getClassLoader()
                            .getResourceAsStream(resource)) {
                        return ByteStreams.toByteArray(stream);
                    } catch (IOException e) {
                        // Function.apply cannot throw IOException, so the error is rethrown
                        // unchecked and reaches the catch of wrapRequest or wrapResponse through
                        // the cache load.
                        throw new UndeclaredThrowableException(e);
                    }
                }
            });

    /**
     * Request counterpart of the notifying cache loader, giving the wrapper the read listener and
     * the capturing logger.
     */
    @SuppressWarnings("unchecked")
    private InvocationBridge<Void, Object> createBodyCapturingFactory(
                ClassLoader servletClassloader)
            throws IllegalAccessException,
            InstantiationException {
        return createFactory(servletClassloader, BODY_CAPTURING_FACTORY_CLASS,
                BODY_CAPTURING_CLASS, bodyCapturingLogger, CallHookPointBodyReadListener.INSTANCE);
    }

    /**
     * Defines in the servlet loader a factory of the wrapper class, which gets the wrapped object,
     * the logger and the listener.
     */
    @SuppressWarnings("unchecked")
    private static InvocationBridge<Void, Object> createFactory(
                ClassLoader servletClassloader, String factoryClass, String wrapperClass,
                BootLogger wrapperLogger, StoredBodyListener listener)
            throws IllegalAccessException,
            InstantiationException {
        try {
            // reuse a factory already defined in this class loader
            Class<?> bodyCapturingFactoryClass =
                    servletClassloader
                    .loadClass(factoryClass);
            // The logger and listener live in static fields of the generated class, set when that
            // class was first loaded, so a new instance needs no arguments.
            return
                    (InvocationBridge<Void, Object>) bodyCapturingFactoryClass
                    .newInstance();

        } catch (ClassNotFoundException e) {
            // No factory exists in this loader yet, so all listed classes are defined in it by
            // reflective injection before the wrapper class is loaded.
            ClassInjector.UsingReflection injector =
                    new ClassInjector.UsingReflection(servletClassloader);
            injector.injectRaw(CLASSES_TO_INJECT);

            final Class<?> bodyCapturingClass;
            try {
                bodyCapturingClass =
                        servletClassloader
                        .loadClass(wrapperClass);
            } catch (ClassNotFoundException e1) {
                // If the wrapper still cannot be loaded after injection, the failure is rethrown
                // unchecked and ends in the wrap method's catch.
                throw new UndeclaredThrowableException(e1);
            }

            // getConstructors returns only public constructors, in no guaranteed order. The
            // generated call passes three arguments, so it relies on the wrapper having a single
            // public constructor taking the wrapped object, a BootLogger and a StoredBodyListener.
            Constructor<?> constructor =
                    bodyCapturingClass.getConstructors()[0];

            // withArgumentArrayElements(1,1) takes one element, starting at index 0, from the
            // Object[] parameter at index 1. Dynamic typing casts that Object to the constructor's
            // parameter type. For example, apply(null, new Object[]{req}) becomes new wrapper(req,
            // logger, listener).
            Implementation impl =
                    MethodCall
                    .construct(constructor)
                    .withArgumentArrayElements(1,1)
                    .with(ImmutableList.of(
                            new TypedForInstance(wrapperLogger,
                                    BootLogger.class),
                            new TypedForInstance(
                                    listener,
                                    StoredBodyListener.class)))
                    .withAssigner(Assigner.DEFAULT, Assigner.Typing.DYNAMIC);

            // The factory is given the fixed name so the loadClass lookup above finds it next
            // time. INJECTION defines it in the servlet loader itself, where the wrapper class is
            // visible to it.
            DynamicType.Loaded<Object> factory =
                    new ByteBuddy()
                            .subclass(Object.class)
                            .implement(InvocationBridge.class)
                            .defineMethod("apply", Object.class,
                                    Modifier.PUBLIC)
                            .withParameters(Object.class, Object[].class)
                            .intercept(impl)
                            .name(factoryClass)
                            .make()
                            .load(servletClassloader,
                                    ClassLoadingStrategy.Default.INJECTION);

            return (InvocationBridge<Void, Object>)factory.getLoaded()
                    .newInstance();
        }
    }

    /**
     * Argument loader that passes a given instance, kept in a static field
     * of the instrumented type.
     */
    static class TypedForInstance
            implements MethodCall.ArgumentLoader.Factory {
        /**
         * Declared type of the static field, which must accept object.
         */
        private final Class<?> clazz;
        private final Object object;
        /**
         * The random suffix gives each argument its own field, so the logger and listener fields
         * of one factory never clash.
         */
        private final String name;

        TypedForInstance(Object object, Class<?> clazz) {
            // The field is typed as clazz, so a value it could not hold is rejected here rather
            // than when the class initializes.
            if (!clazz.isInstance(object)) {
                throw new IllegalArgumentException();
            }
            this.clazz = clazz;
            this.object = object;
            name = "methodCall$" + RandomString.make();
        }

        @Override
        public MethodCall.ArgumentLoader.ArgumentProvider make(
                Implementation.Target implementationTarget) {
            // Loads the argument from the static field added in prepare, found by its unique name;
            // getOnly fails unless exactly one field matches.
            return new MethodCall.ArgumentLoader.ForInstance(
                    implementationTarget.getInstrumentedType()
                    .getDeclaredFields()
                    .filter(ElementMatchers.named(name))
                    .getOnly());
        }

        /**
         * An arbitrary object cannot be written into bytecode as a constant. The value therefore
         * goes into a static field that the initializer sets once the generated class is loaded.
         */
        @Override
        public InstrumentedType prepare(
                InstrumentedType instrumentedType) {
            // public static synthetic
            return instrumentedType
                    .withField(new FieldDescription.Token(name,
                            Modifier.PUBLIC | Modifier.STATIC | 0x1000,
                            TypeDescription.Generic.OfNonGenericType.ForLoadedType
                                    .of(clazz)))
                    .withInitializer(new LoadedTypeInitializer.ForStaticField(name, object));
        }
    }

    private void doRegisterRequest(String contextPath,
                                   Object httpServletRequest,
                                   Class<?> httpServletRequestClass,
                                   Object httpServletResponse,
                                   Class<?> httpServletResponseClass) {


        // Each raw servlet object is paired with the class the advice gave for it.
        UntypedHttpServletRequest req =
                new UntypedHttpServletRequest(httpServletRequest,
                        httpServletRequestClass);
        UntypedHttpServletResponse resp =
                new UntypedHttpServletResponse(httpServletResponse,
                        httpServletResponseClass);


        HttpReqContext ctx = new HttpReqContext(req, resp);

        // When the request object can supply a stored body, the context takes that supplier; other
        // requests register without one.
        if (httpServletRequest instanceof StoredBodySupplier) {
            StoredBodySupplier supplier =
                    (StoredBodySupplier)httpServletRequest;
            ctx.setStoredBodySupplier(supplier);
        }

        // Any exception here, BlockedByNortevelAdviceException included, propagates to
        // registerRequest, which decides between blocking and swallowing.
        framework.registerNewRequest(contextPath, ctx);
    }

    @Override
    public void clearRequest(Throwable thrown) {
        try {
            // A response body the application did not close ends with the request.
            HttpReqContext ctx = framework.getCurrentReqContext();
            // unwrap yields the raw response object. Without a current context there is nothing to
            // close, and the clearing call still runs.
            Object response = ctx == null ? null : ctx.getResponse().unwrap();
            try {
                // The wrapper class is defined in the servlet loader rather than the agent's, so
                // it is matched by name instead of by type.
                if (response != null
                        && response.getClass().getName().equals(BODY_NOTIFYING_CLASS)) {
                    ((Closeable) response).close();
                }
            } finally {
                // In a finally block, so clearCurrentRequest runs even when closing the wrapper
                // throws.
                framework.clearCurrentRequest(thrown);
            }
        } catch (BlockedByNortevelAdviceException e) {
            // A block raised at request end cannot stop the request any more, so it is logged and
            // reported, not rethrown.
            logger.warn(e, "Abnormal nortevel blockage at request end");
            globalExceptionReporter.report(e);
        } catch (Throwable t) {
            logger.warn(t, "registerNewRequest has failed. Swallowing " +
                    "exception: %s", t.getMessage());
            globalExceptionReporter.report(t);
        }
    }


    @Override
    public Throwable parametersRead() {
        // Returns null when there is no current request or when nothing was blocked.
        HttpReqContext ctx = framework.getCurrentReqContext();
        if (ctx == null) {
            return null;
        }
        try {
            HookPoints.parametersRead(ctx);
        } catch (BlockedByNortevelAdviceException blockedException) {
            // On a block, the response goes to blockedByNortevel and the exception is returned,
            // leaving the advice to decide how to stop the request.
            HookPoints.blockedByNortevel(ctx.getResponse());
            return blockedException;
        } catch (Throwable t) {
            // Other failures are logged as warnings only; they are not sent to the global reporter
            // and the method returns null.
            AbstractCallbackDispatcher.instanceLogWarning(
                    ServletReadParametersPayload.class, t,
                    "failure calling parametersRead()");
        }
        return null;
    }

    /**
     * Listener handed to the body capturing request; its methods are the targets of the hooks
     * built in {@link #createBodyReadStartHookSpec(Framework)} and
     * {@link #createBodyReadEndHookSpec(Framework)}.
     */
    enum CallHookPointBodyReadListener implements StoredBodyListener {
        /**
         * The one listener given to every body-capturing wrapper; hooks on its methods do the
         * work.
         */
        INSTANCE;

        @Override
        public void onBodyStart() {
            // nothing: the hook does the work
        }

        @Override
        public void onBodyEnd() {
            // nothing: the hook does the work
        }
    }

    /**
     * The response counterpart of {@link CallHookPointBodyReadListener}, target of the body write
     * hooks.
     */
    enum CallHookPointBodyWriteListener implements StoredBodyListener {
        /**
         * The one listener given to every body-notifying wrapper.
         */
        INSTANCE;

        @Override
        public void onBodyStart() {
            // nothing: the hook does the work
        }

        @Override
        public void onBodyEnd() {
            // nothing: the hook does the work
        }
    }

    /**
     * The hook point that a body listener call leads to.
     */
    enum BodyHookPoint {
        READ_START {
            @Override
            void call(HttpReqContext ctx) {
                HookPoints.requestBodyReadStart(ctx);
            }
        },
        READ_END {
            @Override
            void call(HttpReqContext ctx) {
                HookPoints.requestBodyReadEnd(ctx);
            }
        },
        WRITE_START {
            @Override
            void call(HttpReqContext ctx) {
                HookPoints.responseBodyWriteStart(ctx);
            }
        },
        WRITE_END {
            @Override
            void call(HttpReqContext ctx) {
                HookPoints.responseBodyWriteEnd(ctx);
            }
        };

        /**
         * Each constant forwards the current context to one HookPoints method.
         */
        abstract void call(HttpReqContext ctx);
    }

    /**
     * Runs a body hook point for the current request, once per listener call (on its entry).
     */
    static class BodyHookPointExecutablePayload
            implements ExecutablePayload {
        private final Framework framework;
        private final BodyHookPoint hookPoint;

        private BodyHookPointExecutablePayload(Framework framework, BodyHookPoint hookPoint) {
            this.framework = framework;
            this.hookPoint = hookPoint;
        }

        @Override
        public Map<String, Object> apply(CallContext input) {
            // The hook fires on the entry of the listener method only, so it does not run a second
            // time on exit.
            if (!input.isEnter()) {
                return NO_ACTION;
            }
            HttpReqContext currentReqContext =
                    framework.getCurrentReqContext();
            // Body events that happen outside a registered request are ignored.
            if (currentReqContext == null) {
                return NO_ACTION;
            }
            hookPoint.call(currentReqContext);
            // Every path returns NO_ACTION, so the payload never alters the hooked listener call.
            return NO_ACTION;
        }
    }
}
