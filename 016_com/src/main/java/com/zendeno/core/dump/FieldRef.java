/*
 * Adds an int index to an ObjectId; it is read and written right after the id, so skipPayload
 * steps over one id plus four bytes.
 */
package com.zendeno.core.dump;

import com.zendeno.core.io.cache.DumpCache;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class FieldRef
  extends ObjectId
{
  /**
   * Set only by the two read methods, so it stays 0 for a FieldRef built from an id alone.
   */
  private int index;
  
  /**
   * Leaves index at 0 and sets only the inherited id.
   */
  public FieldRef(long id)
  {
    this.id = id;
  }
  
  public FieldRef() {}
  
  public int getIndex()
  {
    return this.index;
  }
  
  @Override
  public void readFromStream(DumpCache cache)
    throws IOException
  {
    super.readFromStream(cache);
    this.index = cache.readInt();
  }
  
  @Override
  public void readFromInput(DataInput input)
    throws IOException
  {
    super.readFromInput(input);
    this.index = input.readInt();
  }
  
  @Override
  public void writeTo(DataOutput output)
    throws IOException
  {
    super.writeTo(output);
    output.writeInt(this.index);
  }
  
  @Override
  public void skipPayload(DumpCache cache)
    throws IOException
  {
    // id followed by the int index
    cache.skipBytes(cache.getIdSize() + 4);
  }
}
