package com.zendeno.agent.util.util;

/**
 * Maps a value read from a recorded stream, such as a thread id, to the value used by the reader.
 */
public interface TimeAdjuster {

  long adjust(long value);
}
