/*
 * Routes method enter, exit and exception events by integer method id to arrays of MethodProbe. On
 * enter it calls each probe in registration order, and on exit or exception it calls them in
 * reverse order. The active map can be swapped whole by replaceProbes, which cleans up the probes
 * it displaces, or parked and restored by pushProbes and popProbes. flush fans out to every
 * registered sub-probe, while the dispatcher's own cleanup does nothing.
 */
package com.zendeno.agent.probe.hook;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.util.InterceptionDefinition;

import java.util.Iterator;

/**
 * Forwards method events to the probes that are registered for the method id.
 */
public class ProbeDispatcher extends AbstractProbe implements MethodProbe {

	private Int2ObjectMap<MethodProbe[]> probes;
	/**
	 * Holds one saved map: a second pushProbes before popProbes overwrites it.
	 */
	private Int2ObjectMap<MethodProbe[]> savedProbes;

	public ProbeDispatcher () {
		super(true);
		probes = new Int2ObjectOpenHashMap<>();
	}

	@Override
	public void cleanup () {}

	/**
	 * Every registered probe writes out what it has recorded.
	 */
	@Override
	public void flush () {
		for (Iterator it = probes.values().iterator();it.hasNext();) {
			MethodProbe[] subProbes = (MethodProbe[]) it.next();
			if (subProbes != null) {
				for (MethodProbe subProbe : subProbes)
					subProbe.flush();
			}
		}
	}

	public void replaceProbes (Int2ObjectMap<MethodProbe[]> replacement) {
		Int2ObjectMap<MethodProbe[]> oldProbes = probes;
		// The replacement is installed before the old probes are cleaned up, so new events reach
		// the new map; a failing cleanup is printed and stops cleanup of the remaining old probes.
		probes = replacement;
		try {
			if (oldProbes != null) {
				for (Iterator it = oldProbes.values().iterator();it.hasNext();) {
					MethodProbe[] subProbes = (MethodProbe[]) it.next();
					if (subProbes != null) {
						for (MethodProbe subProbe : subProbes)
							subProbe.cleanup();
					}
				}
			}
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void reset () {
		replaceProbes(new Int2ObjectOpenHashMap());
	}

	/**
	 * Saves the current probes and installs an empty set of probes.
	 */
	public void pushProbes () {
		// Probes in the parked map are neither flushed nor cleaned up until they are restored.
		savedProbes = probes;
		probes = new Int2ObjectOpenHashMap<>();
	}

	/**
	 * Restores the probes saved by {@link #pushProbes()}.
	 */
	public void popProbes () {
		// Calling pop without a preceding push leaves the current map in place.
		if (savedProbes != null) {
			probes = savedProbes;
			savedProbes = null;
		}
	}

	public static void addProbe (Int2ObjectMap<MethodProbe[]> probes, int methodId, MethodProbe probe) {
		MethodProbe[] probeArray = probes.get(methodId);
		if (probeArray == null) {
			probeArray = new MethodProbe[1];
		}
		else {
			// Grows by copying into a fresh array one slot longer, e.g. [a, b] becomes [a, b, p],
			// and stores the new array instead of changing the one already in the map.
			MethodProbe[] newProbeArray = new MethodProbe[probeArray.length + 1];
			System.arraycopy(probeArray, 0, newProbeArray, 0, probeArray.length);
			probeArray = newProbeArray;
		}
		probeArray[probeArray.length - 1] = probe;
		probes.put(methodId, probeArray);
	}

	@Override
	public void methodEnter (Class clazz, ScriptResolver scriptResolver, Object instance, Object[] parameters, int methodId) throws Exception {
		MethodProbe[] probeArray = probes.get(methodId);
		if (probeArray != null) {
			for (MethodProbe probe : probeArray)
				probe.methodEnter(clazz, scriptResolver, instance, parameters, methodId);
		}
	}

	@Override
	public void methodExit (Object result, Class clazz, ScriptResolver scriptResolver, int methodId) throws Exception {
		MethodProbe[] probeArray = probes.get(methodId);
		if (probeArray != null) {
			// exits are delivered in reverse order of the enters
			for (int i = probeArray.length - 1;i >= 0;--i) {
				probeArray[i].methodExit(result, clazz, scriptResolver, methodId);
			}
		}
	}

	@Override
	public void methodException (Throwable throwable, Class clazz, ScriptResolver scriptResolver, int methodId) throws Exception {
		MethodProbe[] probeArray = probes.get(methodId);
		if (probeArray != null) {
			for (int i = probeArray.length - 1;i >= 0;--i) {
				probeArray[i].methodException(throwable, clazz, scriptResolver, methodId);
			}
		}
	}

    @Override
    public InterceptionDefinition[] getInterceptionMethods () {
	    return null;
    }
}
