/*
 * Decodes the reply to an MBean attribute write. After the Response base reads its part, a
 * presence flag decides whether a SetAttributeResult reads the rest, and the error message and
 * stack trace getters delegate to that result; writing is unsupported.
 */
package com.zendeno.core.comm.mbean;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.HeapVisitor;
import com.zendeno.agent.mbean.comm.SetAttributeResult;
import com.zendeno.core.comm.message.Response;

import java.io.IOException;

public class MBeanSetAttributeResponse extends Response
{
  /**
   * Created eagerly so the getters and toString have an object to ask even when the presence flag
   * was false.
   */
  private SetAttributeResult data = new SetAttributeResult();

  @Override
  public void read(DataReader dataReader, int version) throws IOException
  {
    super.read(dataReader, version);

    boolean hasData = dataReader.readBoolean();
    if (hasData) {
      data.read(dataReader, version);
    }
  }

  public String getErrorMessage() {
    return data.getErrorMessage();
  }

  public String getStackTrace() {
    return data.getStackTrace();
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
    return "MBeanSetAttributeData{" +
            "errorMessage=" + getErrorMessage() +
            ", stackTrace=" + getStackTrace() +
            '}';
  }
}
