/*
 * Stand-in for the maker's signals SDK (which can't be had): who made a traced request. Only the
 * members the agent uses.
 */
package io.nortevel.sasdk.signals_dto;

/**
 * Written as {ip_addresses: [...], user_agent}.
 */
public class Actor {
    public String[] ipAddresses;
    public String userAgent;
}
