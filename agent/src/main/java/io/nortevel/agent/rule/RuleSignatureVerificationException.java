package io.nortevel.agent.rule;

/**
 * Unchecked exception thrown when a rule signature cannot be verified.
 */
class RuleSignatureVerificationException extends RuntimeException {

    /**
     * Unchecked, so normalization and verification failures propagate without throws clauses.
     */
    public RuleSignatureVerificationException(String message) {
        super(message);
    }

    public RuleSignatureVerificationException(String message, Throwable cause) {
        super(message, cause);
    }
}
