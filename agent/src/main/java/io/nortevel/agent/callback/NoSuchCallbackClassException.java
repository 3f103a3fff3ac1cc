/*
 * An unchecked exception that carries a message and, optionally, the throwable that caused it.
 */
package io.nortevel.agent.callback;

public class NoSuchCallbackClassException extends RuntimeException {

	public NoSuchCallbackClassException( String message, Throwable cause ) {
		super( message, cause );
	}

	public NoSuchCallbackClassException( String message ) {
		super( message );
	}
}
