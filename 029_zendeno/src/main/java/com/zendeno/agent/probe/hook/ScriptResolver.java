package com.zendeno.agent.probe.hook;

import com.zendeno.agent.scripts.ProbeScript;

/**
 * Finds the compiled script of a script probe, in the class loader of the intercepted call.
 */
public interface ScriptResolver {

	/**
	 * Null when the script cannot be loaded.
	 */
	ProbeScript resolve(String scriptName, int probeId);
}
