/*
 * Decodes a reply carrying MBean metadata and attribute values. read lets the Response base
 * consume its part first, then reads an outer presence flag and two inner flags, and each inner
 * flag guards one MBeanSerializer call. The class only decodes: write throws, and the reply is
 * neither multi nor partial.
 */
package com.zendeno.core.comm.mbean;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.HeapVisitor;
import com.zendeno.agent.mbean.MBeanSerializer;
import com.zendeno.core.comm.message.Response;

import java.io.IOException;
import java.util.List;

import javax.management.MBeanInfo;

public class MBeanDataResponse extends Response
{
  private MBeanInfo mbeanInfo;
  private List<Object> values;

  @Override
  public void read(DataReader dataReader, int version) throws IOException
  {
    super.read(dataReader, version);

    // When the outer flag is false, neither inner flag is read, so on a fresh object getMBeanInfo
    // and getValues both return null.
    boolean hasData = dataReader.readBoolean();
    if (hasData) {
      if (dataReader.readBoolean()) {
        mbeanInfo = MBeanSerializer.readMBeanInfo(dataReader);
      }
      if (dataReader.readBoolean()) {
        values = MBeanSerializer.readValues(dataReader);
      }
    }
  }

  public MBeanInfo getMBeanInfo()
  {
    return mbeanInfo;
  }

  public List<Object> getValues()
  {
    return values;
  }

  @Override
  public void write(HeapVisitor heapVisitor, int protocolVersion) throws IOException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isMulti()
  {
    return false;
  }

  @Override
  public boolean isPartial()
  {
    return false;
  }

  @Override
  public String toString() {
    return "MBeanData{" +
            "beanInfo=" + mbeanInfo +
            ", values=" + values +
            '}';
  }
}
