/*
 * Lets an object be given a callback to which it can pass exceptions.
 */
package io.nortevel.agent.json;

public interface ErrorReportingAware {

    void setErrorReporter(ErrorReporter errorReporter);

    interface ErrorReporter {

        void reportError(Exception e);
    }
}
