/*
 * Sends the values of a NodeAnnotation to the agent as a length-prefixed int list, read through
 * size() and get(i); read always throws.
 */
package com.zendeno.core.recording;

import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.AgentSerializable;
import com.zendeno.core.util.collections2.lists.NodeAnnotation;

import java.io.IOException;

public class IntListWriter implements AgentSerializable {

  private final NodeAnnotation list;

  public IntListWriter(NodeAnnotation aList) {
    this.list = aList;
  }

  @Override
  public void read(AgentDataInput aDataInput, int aVersion) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void write(AgentDataOutput aDataOutput, int aVersion) throws IOException {
    // The count comes first, then each element in index order, e.g. elements 7 and 2 become 2, 7,
    // 2; size() is called again on every loop pass.
    aDataOutput.writeInt(list.size());
    for (int i = 0; i < list.size(); i++)
      aDataOutput.writeInt(list.get(i));
  }
}
