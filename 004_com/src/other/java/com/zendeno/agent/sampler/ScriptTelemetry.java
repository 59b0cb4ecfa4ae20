/*
 * Wraps a TelemetryScript as a sampler. sample evaluates it against the current AgentContext and
 * records NONE on success. On any failure it records SCRIPT_EXCEPTION and returns Long.MIN_VALUE,
 * printing the trace only in debug mode.
 */
package com.zendeno.agent.sampler;

import com.zendeno.agent.AgentContext;
import com.zendeno.agent.scripts.TelemetryScript;

public class ScriptTelemetry extends TelemetrySampler
{
  private final TelemetryScript script;

  public ScriptTelemetry(String name, String description, TelemetryScript script)
  {
    super(name, description);
    this.script = script;
  }
  
  @Override
  public long sample()
  { try
    { long value = script.getValue(AgentContext.current());
      setStatus(SamplerStatus.NONE, null);
      return value;
    }
    catch (Throwable t)
    { setStatus(SamplerStatus.SCRIPT_EXCEPTION, t);
      if (debug)
        t.printStackTrace();
      return Long.MIN_VALUE;
    }
  }
}
