/*
 * Persists telemetry script entries and, on reading, turns them into live samplers. readData loads
 * ScriptEntry records through FileRecord and instantiates each named class as a TelemetryScript
 * with the system class loader. It wraps each script in ScriptTelemetry and passes the list to
 * Sampler.updateScriptTelemetries. ScriptEntry extends the FileRecord layout with a display name
 * and description.
 */
package com.zendeno.agent.sampler;

import com.zendeno.agent.files.FileRecord;
import com.zendeno.agent.loader.ScriptLoader;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.Persistable;
import com.zendeno.agent.scripts.TelemetryScript;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ScriptTelemetryList extends Persistable
{
  private List<ScriptEntry> scripts = new ArrayList<ScriptEntry>();

  @Override
  protected void writeData(DataOutput out) throws IOException
  { FileRecord.writeAll(out, scripts);
  }

  @Override
  public void readData(DataReader in, int ver) throws IOException
  { scripts.clear();
    FileRecord.readAll(in, scripts, ScriptEntry.class);

    List scriptTelemetries = new ArrayList();
    for (ScriptEntry entry : scripts)
    { try
      { TelemetryScript script = (TelemetryScript)ScriptLoader.instantiate(entry.getClassName(), ClassLoader.getSystemClassLoader());
        scriptTelemetries.add(new ScriptTelemetry(entry.displayName, entry.description, script));
      }
      catch (Throwable t)
      { System.err.println("ZendeNo> could not load telemetry script class");
        t.printStackTrace();
      }
    }

    Sampler.updateScriptTelemetries(scriptTelemetries);
  }

  public List<ScriptEntry> getScripts()
  { return scripts;
  }

  public static class ScriptEntry extends FileRecord
  { private final String displayName;
    private final String description;

    public ScriptEntry(String className, File[] files, String displayName, String description) throws IOException
    { super(className, files);
      this.displayName = displayName;
      this.description = description;
    }

    public ScriptEntry(DataInput in) throws IOException
    { super(in);
      // Read after the FileRecord fields, in the same order write emits them.
      displayName = in.readUTF();
      description = in.readUTF();
    }

    @Override
    public void write(DataOutput out) throws IOException
    { super.write(out);
      out.writeUTF(displayName);
      out.writeUTF(description);
    }
  }
}
