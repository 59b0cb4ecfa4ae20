/*
 * Payload carrying a short type code, read from streams whose layout depends on the version. A
 * deferred payload is marked by shifting a negative type code below -10000. getType undoes that
 * shift, and equals also compares whether the payloads are deferred.
 */
package com.zendeno.agent.probe.payload;

import com.zendeno.agent.probe.Descriptor;
import com.zendeno.agent.probe.Probe2;
import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.agent.util.weak.ThreadMRU;

import java.io.DataInput;
import java.io.IOException;

public class TypedPayloadInfo extends BasePayloadInfo
{
  private int typeCode;

  public TypedPayloadInfo()
  {
  }

  protected TypedPayloadInfo(final int type, final Descriptor descriptor, final long value, final int count,
                             final int deltaCount)
  {
    super(descriptor, value, count, deltaCount);
    this.typeCode = type;
  }

  /**
   * From version 30 the descriptor is an int id; older streams carry its text.
   */
  public void readFields(final DataInput objin, final Probe2 probe2, final int version) throws IOException
  {
    typeCode = objin.readShort();
    if (version >= 30)
    {
      descriptor = probe2.getDescriptorById(objin.readInt());
    }
    else
    {
      descriptor = probe2.getDescriptorByText(objin.readUTF().intern());
    }

    count = objin.readInt();

    final long[] data = getData();
    for (int i = 0; i < data.length; i++)
    {
      data[i] = objin.readLong();
    }
  }

  public void readFromStream(final ProfilerDataInput in, final ThreadMRU threadMRU, final Probe2 probe2, final int version)
    throws IOException
  {
    readFields(in, probe2, version);

    // Before version 13 the stored sign is inverted. Before version 10 the bit width is fixed at
    // 4. Before version 19 an extra field of that width precedes the thread id.
    if (version < 13)
    {
      typeCode = -typeCode;
    }

    byte bits = 4;
    if (version >= 10)
    {
      bits = in.readByte();
    }

    if (version < 19)
    {
      in.readBits(bits);  // ignore
    }

    setThreadManagerId(threadMRU.getThreadManagerId(in.readBits(bits)));
  }

  public int getType()
  {
    // Example: -5 becomes -10005 when deferred, and getType returns -5 again.
    return isDeferred() ? typeCode - DEFERRED_OFFSET : typeCode;
  }

  /**
   * Marks this payload as deferred by shifting a negative type code below the deferred offset.
   */
  public void setDeferred()
  {
    // Only codes between -10000 and 0 shift, so positive or already deferred codes stay put and a
    // second call changes nothing.
    if (typeCode < 0 && typeCode > DEFERRED_OFFSET)
    {
      typeCode -= 10000;
    }
  }

  public boolean isDeferred()
  {
    return typeCode < DEFERRED_OFFSET;
  }

  @Override
  public boolean equals(Object o)
  {
    return super.equals(o) && ((TypedPayloadInfo) o).isDeferred() == isDeferred();
  }

  private static final int DEFERRED_OFFSET = -10000;
}
