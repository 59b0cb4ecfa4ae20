package com.zendeno.agent.probe;

import com.zendeno.agent.Agent;

public class ProbeRegistry extends AbstractProbeRegistry {
	/**
	 * This is an eagerly created singleton, and the private constructor prevents other instances.
	 */
	private static ProbeRegistry INSTANCE = new ProbeRegistry();

	public static AbstractProbeRegistry getInstance() {
		return INSTANCE;
	}

	private ProbeRegistry() {
	}

	@Override
	public void registerEventName(Class aClass, String name, int id) {
		// This differs from registerDisplayName only in the final true flag.
		Agent.registerDisplayName(aClass, aClass.getName(), name, id, true);
	}

	@Override
	public void registerDisplayName(Class aClass, String name, int id) {
		Agent.registerDisplayName(aClass, aClass.getName(), name, id, false);
	}

	@Override
	public void registerComponentType(Class aClass, int id) {
		Agent.registerComponentType(aClass, aClass.getName(), id);
	}
}
