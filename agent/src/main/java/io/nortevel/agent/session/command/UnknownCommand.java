/*
 * Declares a command subclass that adds no fields or methods of its own.
 */
package io.nortevel.agent.session.command;

public class UnknownCommand extends Command {
}
