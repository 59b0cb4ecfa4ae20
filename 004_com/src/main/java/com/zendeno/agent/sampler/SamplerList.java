/*
 * Holds a list of sampler definitions and persists it. writeData emits the entry count, then each
 * Entry's serialized fields, and readData rebuilds a fresh list from the same layout. Each Entry
 * writes its class name, name and description as UTF strings and its data through MBeanIO. Its
 * stream constructor reads them back in that exact order.
 */
package com.zendeno.agent.sampler;

import com.zendeno.agent.io.Persistable;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.mbean.MBeanIO;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SamplerList extends Persistable
{
  private List<Entry> samplers = new ArrayList<Entry>();

  public SamplerList(List<Entry> samplers)
  { this.samplers = samplers;
  }

  public SamplerList() throws IOException
  { super();
  }

  @Override
  protected void writeData(DataOutput out) throws IOException
  { out.writeInt(samplers.size());
    for (SamplerList.Entry entry : samplers)
      entry.writeTo(out);
  }

  @Override
  public void readData(DataReader in, int ver) throws IOException
  { samplers = new ArrayList<Entry>();
    int count = in.readInt();
    for (int i = 0; i < count; i++)
      samplers.add(new Entry(in));
  }

  public List<Entry> getSamplers()
  { return samplers;
  }

  public static class Entry
  { private final String className;
    private final String name;
    private final String description;
    private final String data;

    public Entry(String className, String name, String description, String data)
    { this.className = className;
      this.name = name;
      this.description = description;
      this.data = data;
    }

    /**
     * Field order here must mirror writeTo, or this entry and every later one in the stream is
     * misread.
     */
    public Entry(DataInput in) throws IOException
    { className = in.readUTF();
      name = in.readUTF();
      description = in.readUTF();
      data = MBeanIO.readString(in);
    }

    public void writeTo(DataOutput out) throws IOException
    { out.writeUTF(className);
      out.writeUTF(name);
      out.writeUTF(description);
      MBeanIO.writeString(out, data);
    }

    public String getClassName()
    { return className;
    }

    public String getName()
    { return name; 
    }

    public String getDescription()
    { return description;
    }

    public String getData()
    { return data;
    }
  }
}
