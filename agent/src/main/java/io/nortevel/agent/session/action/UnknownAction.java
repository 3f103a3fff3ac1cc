package io.nortevel.agent.session.action;

/**
 * Reports itself as unsupported; configuring or executing it does nothing.
 */
public class UnknownAction extends Action {

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public void configure(ActionRepository repository) {}

    @Override
    public void execute() {}

}
