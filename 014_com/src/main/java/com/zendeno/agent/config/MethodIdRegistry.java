/*
 * Maps method identities to numeric ids and replaces the whole map each time a new id table
 * arrives, so a lookup sees either the complete old table or the complete new one.
 */
package com.zendeno.agent.config;

import java.util.HashMap;
import java.util.Map;

public class MethodIdRegistry {

	private static volatile Map<MethodIdentifier, Integer> methodIds = new HashMap<MethodIdentifier, Integer>();

	public static int getMethodId(MethodIdentifier mi) {
		Integer id = methodIds.get(mi);
		// Methods absent from the current table yield 0.
		return id == null ? 0 : id.intValue();
	}

	public static void updateMethodIds(Object[] methodInfo) {
		if (methodInfo == null)
			return;

		// methodInfo holds four parallel arrays at indices 0 to 3: ids, class names, method names
		// and signatures, where index i in each forms one entry. A later duplicate identity
		// overwrites an earlier one.
		int[] methodIds = (int[]) (int[]) methodInfo[0];
		String[] classNames = (String[]) (String[]) methodInfo[1];
		String[] methodNames = (String[]) (String[]) methodInfo[2];
		String[] signatures = (String[]) (String[]) methodInfo[3];
		Map<MethodIdentifier, Integer> methodIdMap = new HashMap<MethodIdentifier, Integer>();
		for (int i = 0; i < methodIds.length; i++) {
			methodIdMap.put(new MethodIdentifier(classNames[i], methodNames[i], signatures[i]), Integer.valueOf(methodIds[i]));
		}
		MethodIdRegistry.methodIds = methodIdMap;
	}
}
