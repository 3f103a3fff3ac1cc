/*
 * Builds a Session from a login response and acts as the registry of agent services for it.
 * Callers assign the public service fields, then call afterPropertiesSet, which indexes this
 * class's bean getters, injects the session and creates the rule execution context supplier.
 * Injection copies values by name: each @SessionInject field of a target is set from the getter
 * whose property name matches, and fields marked inside are walked recursively. The supplier
 * captures queues and the performance service once, but follows pack id changes through a listener
 * on the session. Because of this, the order of field assignment and afterPropertiesSet matters.
 */
package io.nortevel.agent.session;

import io.nortevel.agent.Application;
import io.nortevel.agent.backend.BackendHttpService;
import io.nortevel.agent.backend.LoginResponse;
import io.nortevel.agent.framework.Framework;
import io.nortevel.agent.instrumentation.InstrumentationService;
import io.nortevel.agent.metric.MetricsService;
import io.nortevel.agent.performance.PerformanceService;
import io.nortevel.agent.relocated.com.google.common.base.Predicate;
import io.nortevel.agent.relocated.com.google.common.base.Supplier;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.rule.RuleExecutionContext;
import io.nortevel.agent.rule.RuleSet;
import io.nortevel.agent.runner.NortevelQueues;
import io.nortevel.agent.runner.WhitelistingService;
import io.nortevel.agent.session.action.SecurityResponseService;
import io.nortevel.agent.session.dependency.DependencyService;
import io.nortevel.agent.tracing.AppProperties;
import io.nortevel.agent.util.JvmTime;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Map;

/**
 * Contains objects used during the session.
 */
public class SessionContext implements SessionValuesInjector {

    public final Session session;

    public final Features.Holder featuresHolder;

    public BackendHttpService backendHttpService;

    public InstrumentationService instrumentationService;

    public WhitelistingService whitelistingService;

    public Framework framework;

    public Application application;

    public NortevelQueues queues;

    public MetricsService metricsService;

    public Predicate<Void> validateSignatures;

    public DependencyService dependencyService;

    public SecurityResponseService securityResponseService;

    public PerformanceService performanceService;

    public AppProperties appProperties;

    public JvmTime jvmTime;

    /**
     * Null until afterPropertiesSet runs.
     */
    private Supplier<RuleExecutionContext> getRuleExecutionContext;

    /**
     * Maps bean property names to descriptors; for example, getBackendHttpService gives the key
     * backendHttpService. injectInto looks fields up here, so afterPropertiesSet must run first.
     */
    private Map<String, PropertyDescriptor> propertyDescriptors;

    public static SessionContext create(LoginResponse response) {
        // The session gets an empty local RuleSet and a features holder made from the login's
        // features.
        Features.Holder holder = new Features.Holder(response.getFeatures());
        return create(response, RuleSet.empty(), holder);
    }

    public static SessionContext create(LoginResponse response,
            RuleSet localRules, Features.Holder featuresHolder) {
        Session s = new Session(response.getSessionId(),
                featuresHolder,
                response.getRuleSet(), localRules);
        return new SessionContext(s, featuresHolder);
    }

    private SessionContext(Session session, Features.Holder holder) {
        // Only the session and the holder are set here; every service field stays null until a
        // caller assigns it.
        this.session = session;
        this.featuresHolder = holder;
    }

    public void afterPropertiesSet() {

        try {
            // Introspector reports one property per getter, including class from getClass and
            // getRuleExecutionContext from getGetRuleExecutionContext. Any of these names can be
            // injected.
            BeanInfo beanInfo = Introspector.getBeanInfo(getClass());
            ImmutableMap.Builder<String,PropertyDescriptor> builder = ImmutableMap.builder();
            for (PropertyDescriptor pd : beanInfo.getPropertyDescriptors()) {
                builder.put(pd.getName(), pd);
            }
            this.propertyDescriptors = builder.build();
        } catch (IntrospectionException e) {
            // IntrospectionException is checked, so it is rethrown unchecked.
            throw new RuntimeException(e);
        }

        // The session's fields read the getters now, so services assigned after this call do not
        // reach the session.
        injectInto(session);

        // Created after injection; its constructor reads queues and performanceService at this
        // point.
        getRuleExecutionContext = new GetRuleExecutionContext(this);
    }


    public Supplier<RuleExecutionContext> getGetRuleExecutionContext() {
        return getRuleExecutionContext;
    }

    public Application getApplication() {
        return application;
    }

    public NortevelQueues getQueues() {
        return queues;
    }

    public BackendHttpService getBackendHttpService() {
        return backendHttpService;
    }

    public InstrumentationService getInstrumentationService() {
        return instrumentationService;
    }

    public WhitelistingService getWhitelistingService() {
        return whitelistingService;
    }

    public RuleSet getRuleSet() {
        return session.getRuleSet();
    }

    public Features.Holder getFeaturesHolder() {
        return featuresHolder;
    }

    public SessionValuesInjector getSessionValuesInjector() {
        // Lets injected objects, such as Session, receive this context as their injector.
        return this;
    }

    public MetricsService getMetricsService() {
        return metricsService;
    }

    public Predicate<Void> getValidateSignatures() {
        return validateSignatures;
    }

    public DependencyService getDependencyService() {
        return dependencyService;
    }

    public SecurityResponseService getSecurityResponseService() {
        return securityResponseService;
    }

    public PerformanceService getPerformanceService() {
        return performanceService;
    }

    public AppProperties getAppProperties() {
        return appProperties;
    }

    public Predicate<ClassLoader> getClassLoaderFilter() {
        // Delegates to framework, so framework must be assigned before this is called.
        return framework.getClassLoaderFilter();
    }

    public Session getSession() {
        return session;
    }

    public JvmTime getJvmTime() {
        return jvmTime;
    }

    @Override
    public void injectInto(Object obj) {
        // getDeclaredFields covers only the fields declared by the object's own class; annotated
        // fields inherited from a superclass are not injected.
        Field[] fields = obj.getClass().getDeclaredFields();
        for (Field f : fields) {
            InjectionType injectionType = fieldInjectableType(f);
            if (!injectionType.equals(InjectionType.NO_INJECTION)) {
                f.setAccessible(true);
                if (injectionType.equals(InjectionType.INJECT_FIELD_OBJECT)) {
                    // go one level deeper
                    try {
                        // The inside case injects into the object the field already holds instead
                        // of replacing it, so that object must exist beforehand. A null value
                        // fails.
                        Object value = f.get(obj);
                        if (value == null) {
                            throw new RuntimeException("Usage of deep injection with null value in "
                                    + f.getName());
                        }
                        injectInto(value);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                } else {
                    // The lookup uses the field name alone. A field whose type does not match the
                    // getter's value makes Field.set throw IllegalArgumentException.
                    PropertyDescriptor pd = this.propertyDescriptors.get(f.getName());
                    if (pd == null) {
                        throw new RuntimeException("No such property in session context: "
                                + f.getName());
                    }
                    try {
                        // The getter is invoked on each injection, so the target gets the value
                        // the context holds at that moment.
                        f.set(obj, pd.getReadMethod().invoke(this));
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    } catch (InvocationTargetException e) {
                        // Unwraps the getter's own failure: unchecked exceptions and errors are
                        // rethrown as they are, and a checked cause is wrapped in
                        // UndeclaredThrowableException.
                        Throwable cause = e.getCause();
                        if (cause == null) {
                            throw new RuntimeException(e);
                        }
                        if (cause instanceof RuntimeException) {
                            throw ((RuntimeException)cause);
                        }
                        if (cause instanceof Error) {
                            throw ((Error)cause);
                        }
                        throw new UndeclaredThrowableException(cause);
                    }
                }
            }
        }
    }

    private enum InjectionType {
        NO_INJECTION,
        INJECT_FIELD,
        INJECT_FIELD_OBJECT
    }

    private InjectionType fieldInjectableType(Field f) {
        for (Annotation a : f.getDeclaredAnnotations()) {
            // a.getClass() is the runtime proxy class that implements SessionInject, so
            // assignability is tested rather than equality. The first matching annotation decides.
            if (SessionInject.class.isAssignableFrom(a.getClass())) {
                return ((SessionInject) a).inside() ?
                        InjectionType.INJECT_FIELD_OBJECT : InjectionType.INJECT_FIELD;

            }
        }
        return InjectionType.NO_INJECTION;
    }


    /**
     * Builds a RuleExecutionContext on each call. It uses the framework's current application and
     * request context, read fresh each time, the queues and performance service fixed at
     * construction, and the latest pack id.
     */
    private static final class GetRuleExecutionContext implements Supplier<RuleExecutionContext> {
        private final SessionContext sessionContext;
        private final NortevelQueues queues;
        private final PerformanceService performanceService;
        /**
         * Volatile, so a value written by the listener on the thread that changes the session's
         * pack id is visible to threads calling get.
         */
        private volatile String packId;

        private GetRuleExecutionContext(SessionContext sessionContext) {
            this.sessionContext = sessionContext;
            this.queues = sessionContext.getQueues();
            performanceService = sessionContext.getPerformanceService();
            // Seeded from the session and kept current by the listener below, which ignores every
            // other property name.
            this.packId = sessionContext.session.getPackId();

            sessionContext.session.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (!"packId".equals(evt.getPropertyName())) {
                        return;
                    }
                    GetRuleExecutionContext.this.packId = (String) evt.getNewValue();
                }
            });
        }

        @Override
        public RuleExecutionContext get() {
            // framework is read on each call rather than captured, so it must be set before the
            // first get.
            Framework fw = sessionContext.framework;
            return new RuleExecutionContext(fw.getCurrentApplication(),
                    fw.getCurrentReqContext(),
                        queues,
                        performanceService,
                        packId);
        }

    }
}
