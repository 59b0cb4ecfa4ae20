/*
 * Frames a message body with its length: a subclass writes the body into an in-memory buffer, and
 * the buffer is then sent as an int byte count followed by the bytes. Reading is not supported.
 */
package com.zendeno.core.messages;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.IndexWriter;
import com.zendeno.agent.io.ProfileSerializable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Base class for buffering message bodies.
 */
public abstract class BufferedPayload implements ProfileSerializable {

   protected abstract void writeBody(AgentDataOutput out) throws IOException;

   @Override
   public void read(DataReader in, int version) throws IOException {
      throw new UnsupportedOperationException();
   }

   @Override
   public void write(AgentDataOutput out, int version) throws IOException {
      ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
      IndexWriter writer = new IndexWriter(bufferStream);
      // Copies the outer stream's index onto the buffer writer, so any index-dependent encoding in
      // writeBody sees the same index as the outer stream.
      writer.setIndex(out.getIndex());
      writeBody(writer);
      byte[] bytes = bufferStream.toByteArray();
      // The length is known only once the whole body is buffered, which is why the body is not
      // written to out directly.
      out.writeInt(bytes.length);
      out.write(bytes);
   }
}
