/*
 * Holds a numeric object id and moves it between a dump cache and data streams. The stream form is
 * a four-byte int, so writeTo keeps only the low 32 bits, which matches what readFromInput reads
 * back.
 */
package com.zendeno.core.dump;

import com.zendeno.core.io.cache.DumpCache;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ObjectId {
  protected long id;
  
  public ObjectId() {
  }

  protected ObjectId(long id) {
    this.id = id;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public void readFromStream(DumpCache cache) throws IOException {
    id = cache.readId();
  }

  public void readFromInput(DataInput in) throws IOException {
    id = in.readInt();
  }

  public void writeTo(DataOutput out) throws IOException {
    out.writeInt((int) id);
  }

  /**
   * Moves the cache past one id of the cache's id size and leaves id unchanged.
   */
  public void skipPayload(DumpCache cache) throws IOException {
    cache.skipBytes(cache.getIdSize());
  }
}
