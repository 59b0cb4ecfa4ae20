/*
 * Holds one thread's id, status and stack frames, and serializes them as a long id, an int status
 * code, an int frame count and then each frame. The thread's info is stored only when the object
 * is built from a ThreadInfo; otherwise resolveThread looks the thread up by id in a registry.
 * readFrom reads the fields in writeTo's order and builds a new frame list, but leaves any stored
 * info as it was.
 */
package com.zendeno.core.dump;

import com.zendeno.core.io.IdTranslator;
import com.zendeno.core.model.ThreadRegistry;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SingleThreadDump {
  private long threadId;
  private ThreadInfo threadInfo;

  private ThreadStatus status;
  private List<StackFrame> frames;

  public SingleThreadDump(long threadId, ThreadStatus status, ArrayList<StackFrame> frames) {
    this.threadId = threadId;
    this.status = status;
    this.frames = frames;
  }

  public SingleThreadDump(ThreadInfo info, ThreadStatus status, ArrayList<StackFrame> frames) {
    threadId = info.getThreadId();
    threadInfo = info;
    this.status = status;
    this.frames = frames;
  }

  public SingleThreadDump() {
  }

  public ThreadStatus getStatus() {
    return status;
  }

  public long getThreadId() {
    return threadId;
  }

  /**
   * Returns the info given at construction if there is one; otherwise it asks the registry on each
   * call.
   */
  public ThreadInfo resolveThread(ThreadRegistry reg) {
    if (threadInfo != null) {
      return threadInfo;
    }
    return reg.findThread(threadId);
  }

  public List<StackFrame> getFrames() {
    return frames;
  }

  /**
   * Field order must match readFrom. status and frames must be set, so an instance made with the
   * empty constructor must be read before it is written.
   */
  public void writeTo(DataOutput out, boolean writeMonitorEvents) throws IOException {
    out.writeLong(threadId);
    out.writeInt(status.getCode());
    out.writeInt(frames.size());
    for (StackFrame f : frames) {
      f.writeTo(out, writeMonitorEvents);
    }
  }

  public void readFrom(DataInput in, IdTranslator translator, int version) throws IOException {
    threadId = in.readLong();

    // Ids stored by format versions below 66 are passed through the translator; newer data is used
    // as is.
    if (version < 66) {
      threadId = translator.translate(threadId);
    }

    status = ThreadStatus.fromCode(in.readInt());
    int num = in.readInt();
    // A negative count means corrupt input, so it is rejected before any frame is read.
    if (num < 0) {
      throw new IOException("invalid frame count " + num);
    }
    frames = new ArrayList<StackFrame>();
    for (int i = 0; i < num; ++i) {
      StackFrame f = new StackFrame();
      f.readFrom(in, translator, version);
      frames.add(f);
    }
  }

  @Override
  public String toString() {
    return "SingleThreadDump{" +
        "threadId=" + threadId +
        ", threadDesc=" + threadInfo +
        ", status=" + status +
        '}';
  }
}
