package io.nortevel.agent.callback;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * An exception raised for a failed callback method, carrying the method name and its arguments.
 */
public class CallbackExecutionException extends RuntimeException {
    private final String method;
    private final List<Object> arguments;
    private final Map<String, Object> extraInfo;

    /**
     * Create an exception for a failed callback method.
     *
     * @param method    the name of the failed callback method
     * @param message a description of why the callback failed
     */
    public CallbackExecutionException(String method, String message) {
        // The four-argument constructor takes the message first, unlike the public constructors
        // here.
        this(message, method, null, null);
    }

    /**
     * Create an Exception for a callback method and the arguments passed to it.
     *
     * @param method    the failed callback method name
     * @param arguments the arguments passed to the method
     * @param message a description of why the callback failed
     */
    public CallbackExecutionException(String method, Object[] arguments, String message) {
        this(message, method, arguments, null);
    }

    /**
     * Create an Exception for a callback method and the arguments passed to it.
     *
     * @param method    the failed callback method name
     * @param arguments the arguments passed to the method
     * @param cause     the cause exception
     */
    public CallbackExecutionException(String method, Object[] arguments, Throwable cause) {
        // With a null message, the cause's message becomes the exception message.
        this(null, method, arguments, cause, null);
    }

    /**
     * @param msg       the exception message
     * @param method    the failed callback method name
     * @param arguments the arguments passed to the method
     * @param cause     the cause exception
     */
    public CallbackExecutionException(String msg, String method, Object[] arguments, Throwable cause) {
        this(msg, method, arguments, cause, null);
    }

    /**
     * @param msg       the exception message
     * @param method    the failed callback method name
     * @param arguments the arguments passed to the method
     * @param cause     the cause exception
     * @param extraInfo extra information to add to the exception
     */
    public CallbackExecutionException(String msg, String method, Object[] arguments, Throwable cause, Map<String, Object> extraInfo) {
        // When msg is null, cause supplies the message.
        super(msg == null ? cause.getMessage() : msg, cause);
        this.method = method;
        // Null arguments become an empty list. Otherwise Arrays.asList gives a fixed-size list
        // backed by the given array.
        this.arguments = arguments != null ? Arrays.asList(arguments) : Collections.<Object>emptyList(); 
        // extraInfo is null unless the five-argument constructor is given one.
        this.extraInfo = extraInfo;
    }

    public String getMethod() {
        return method;
    }

    public List<Object> getArguments() {
        return arguments;
    }

    public Map<String, Object> getExtraInfo() {
        return extraInfo;
    }
}
