/*
 * Keeps one shared map from probe name to probe and creates each entry on first request. Reads are
 * lock-free over a volatile map that is copied, never modified, whenever an entry is added. A
 * probe is built outside the lock; then, under the class lock, the map is copied and checked
 * again, and only if the name is still absent is the probe registered and the new map published. A
 * failed build caches NOOP_PROBE, so the class is not parsed again, and getOrCreate returns null
 * for it.
 */
package com.zendeno.agent.probe.embedded.impl;

import com.zendeno.agent.InstrumentationCallee;
import com.zendeno.agent.probe.ProbeRegistry;
import com.zendeno.agent.probe.custom.ProbeLoader;

import java.util.IdentityHashMap;

public class EmbeddedProbeRegistry
{
  private static final AbstractProbe NOOP_PROBE = new EmbeddedProbe();

  private static volatile IdentityHashMap<String, AbstractProbe> probeCache = new IdentityHashMap<String, AbstractProbe>();

  public static AbstractProbe getOrCreate(Class callerClass, Class probe, String probeName, boolean split)
  {
    AbstractProbe ft = probeCache.get(probeName);
    if (ft == null)
    {
      // Suspends instrumentation during construction; the flag is cleared afterwards only when the
      // returned value was false, so an enclosing caller's setting survives.
      boolean bool = InstrumentationCallee.setIgnoredForInstrumentation(true);

      AbstractProbe newProbe;
      try {
        newProbe = split ? new ReflectiveProbe(probe) : new EmbeddedProbe(callerClass, probe);
      }
      catch (Throwable e)
      {
        System.err.println("ZendeNo> ERROR parsing embedded probe " + probe);
        e.printStackTrace();

        newProbe = NOOP_PROBE;
      }
      finally
      {
        if (!bool) InstrumentationCallee.setIgnoredForInstrumentation(false);
      }


      // If two threads build the same probe, only the first to get here stores and registers its
      // instance; the other is discarded.
      synchronized(EmbeddedProbeRegistry.class)
      {
        IdentityHashMap<String, AbstractProbe> newMap = new IdentityHashMap<String, AbstractProbe>(probeCache);
        ft = newMap.get(probeName);
        if (ft == null)
        {
          ft = newProbe;
          registerProbe(ft, probe);

          newMap.put(probeName, ft);
          probeCache = newMap;
        }
      }
    }

    return ft == NOOP_PROBE ? null : ft;
  }

  /**
   * Every cached probe, the no-op one included, gets a timingStamp; only payload-enabled probes or
   * those with telemetries are registered and get their depth set.
   */
  private static synchronized void registerProbe(AbstractProbe probe, Class probeClass)
  {
    probe.timingStamp = ProbeLoader.nextProbeId();

    if (probe.isPayloadEnabled() || !probe.getTelemetries().isEmpty())
    {
      ProbeRegistry.registerProbe(probe, probeClass.getName());
      probe.updateDepth();
    }
  }
}
