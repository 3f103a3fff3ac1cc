/*
 * A checked exception that carries only a message.
 */
package io.nortevel.agent.callback;

public class NoJavaScriptEngineException extends Exception {
	public NoJavaScriptEngineException( String message ) {
		super( message );
	}
}
