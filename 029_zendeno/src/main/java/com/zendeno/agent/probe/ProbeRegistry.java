/*
 * Singleton registry that forwards event names, display names and component types to Agent's
 * static methods, passing each class together with its name.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.Agent;

public class ProbeRegistry extends AbstractProbeRegistry {
	/**
	 * Created when the class loads; the private constructor keeps it the only instance.
	 */
	private static ProbeRegistry INSTANCE = new ProbeRegistry();

	public static AbstractProbeRegistry getInstance() {
		return INSTANCE;
	}

	private ProbeRegistry() {
	}

	@Override
	public void registerEventName(Class aClass, String name, int id) {
		// The agent registers event names the same way as display names.
		Agent.registerDisplayName(aClass, aClass.getName(), name, id);
	}

	@Override
	public void registerDisplayName(Class aClass, String name, int id) {
		Agent.registerDisplayName(aClass, aClass.getName(), name, id);
	}

	@Override
	public void registerComponentType(Class aClass, int id) {
		Agent.registerComponentType(aClass, aClass.getName(), id);
	}
}
