/*
 * Tracks, for each thread, which callback groups are running, so a callback can be suppressed
 * while its group is already active on that thread. Each instance wraps one group, named by a
 * rule's attack type or by a given string. enter() and exit() raise and lower a per-thread depth
 * count for that group, and isGroupRunning() checks whether the group is present. The per-thread
 * map is created on first use, so no locking is needed.
 */
package io.nortevel.agent.callback;

import io.nortevel.agent.relocated.com.blogspot.mydailyjava.weaklockfree.DetachedThreadLocal;
import io.nortevel.agent.relocated.com.google.common.base.MoreObjects;
import io.nortevel.agent.relocated.com.google.common.base.Objects;
import io.nortevel.agent.relocated.com.google.common.collect.Sets;
import io.nortevel.agent.rule.Rule;
import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;

import java.util.IdentityHashMap;

public class MultiHookpointHookSynchronizer {

	// registry of callback group running in threads
	private static final DetachedThreadLocal<IdentityHashMap<MultiHookpointHookSynchronizer.CallbackGroup, Integer>>
			RUNNING_CALLBACK_GROUPS = new DetachedThreadLocal<>(DetachedThreadLocal.Cleaner.INLINE);
	private final CallbackGroup callbackGroup;
	private static final Logger LOGGER = LoggerFactory.get(MultiHookpointHookSynchronizer.class);

	/**
	 * The rule's attack type becomes the group name, so a rule without one is rejected with
	 * BadCallbackDefinition.
	 */
	public MultiHookpointHookSynchronizer(Rule rule) {
		String groupName = rule.attackType;
		if(groupName == null) {
			throw new BadCallbackDefinition("Expected rule " + rule.name + " to have attack_type set");
		}
		this.callbackGroup = new CallbackGroup(groupName);
	}

	public MultiHookpointHookSynchronizer(String callbackGroup) {
		this.callbackGroup = new CallbackGroup(callbackGroup);
	}

	public boolean isGroupRunning() {
		IdentityHashMap<CallbackGroup, Integer> groups = getThreadRunningCallbackGroups();
		// Copying the keys into a HashSet makes this check use CallbackGroup.equals. Any
		// synchronizer with the same group name therefore counts as running, even though enter()
		// and exit() key the map by instance.
		boolean active = Sets.newHashSet(groups.keySet()).contains(callbackGroup);
		if( active ) {
			LOGGER.debug("MultiHookpointHook group %s is already active, callback will be suppressed", callbackGroup);
		}
		return active;
	}

	/**
	 * Entries are keyed by this instance's group object and count the enters not yet exited, so a
	 * nested exit() leaves the group running until the outer one.
	 */
	public void enter() {
		getThreadRunningCallbackGroups().merge(callbackGroup, 1, Integer::sum);
	}

	public void exit() {
		// Returning null from the remapping removes the entry. For example, two enters give a
		// depth of 2, one exit gives 1, and a second exit removes the group. An exit with no
		// matching enter changes nothing.
		getThreadRunningCallbackGroups().computeIfPresent(callbackGroup,
				(group, depth) -> depth > 1 ? depth - 1 : null);
	}

	private static final class CallbackGroup  {
		final public String name;

		private CallbackGroup(String name) {
			this.name = name;
		}

		@Override
		public boolean equals( Object o ) {
			if( this == o )
				return true;

			if( o == null || getClass() != o.getClass() )
				return false;

			CallbackGroup that = ( CallbackGroup ) o;

			// Groups are equal when their names are equal, and a null name is allowed.
			return Objects.equal( name, that.name );
		}

		@Override
		public int hashCode() {
			return Objects.hashCode( name );
		}

		@Override
		public String toString() {
			return MoreObjects
					.toStringHelper( this )
					.add( "name", name )
					.toString();
		}
	}

	/**
	 * Each thread gets its own map, created and stored on first use.
	 */
	private IdentityHashMap<CallbackGroup, Integer> getThreadRunningCallbackGroups () {
		IdentityHashMap<CallbackGroup, Integer> groups = RUNNING_CALLBACK_GROUPS.get();
		if (groups == null) {
			groups = new IdentityHashMap<>();
			RUNNING_CALLBACK_GROUPS.set(groups);
		}
		return groups;
	}
}
