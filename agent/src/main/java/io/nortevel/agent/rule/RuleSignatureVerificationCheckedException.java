package io.nortevel.agent.rule;

/**
 * A rule whose signature is missing or does not verify. Checked, so that the callers filtering
 * server rules must handle it; it carries the rule for the report.
 */
public class RuleSignatureVerificationCheckedException extends Exception {

    private final Rule rule;

    public RuleSignatureVerificationCheckedException(String message, Rule rule) {
        super(message);
        this.rule = rule;
    }

    public RuleSignatureVerificationCheckedException(Throwable cause, Rule rule) {
        super(cause);
        this.rule = rule;
    }

    public Rule getRule() {
        return rule;
    }
}
