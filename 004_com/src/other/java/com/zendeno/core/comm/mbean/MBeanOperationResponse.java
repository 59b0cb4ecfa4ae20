/*
 * Decodes the result of an MBean operation call. After the Response base reads its part, a
 * presence flag decides whether an OperationResult reads the rest, and the error message, stack
 * trace and return value getters all delegate to it. Write throws, and the reply is neither multi
 * nor partial.
 */
package com.zendeno.core.comm.mbean;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.HeapVisitor;
import com.zendeno.agent.mbean.comm.OperationResult;
import com.zendeno.core.comm.message.Response;

import java.io.IOException;

public class MBeanOperationResponse extends Response
{
  /**
   * Built up front so the getters and toString still have an object to ask when no data was sent;
   * they then return whatever an unread OperationResult holds.
   */
  private OperationResult data = new OperationResult();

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

  public Object getReturnValue() {
    return data.getReturnValue();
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
    return "MBeanOperationData{" +
            "errorMessage=" + getErrorMessage() +
            ", stackTrace=" + getStackTrace() +
            ", returnValue=" + getReturnValue() +
            '}';
  }
}
