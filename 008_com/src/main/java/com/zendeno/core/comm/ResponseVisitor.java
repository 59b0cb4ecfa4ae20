package com.zendeno.core.comm;

import com.zendeno.agent.util.ProfilerDataInput;

import java.io.IOException;

/**
 * Reads and writes the data that belongs to a command.
 */
public interface ResponseVisitor
{
  /**
   * Reads data from the given input.
   *
   * @throws java.io.IOException  if reading fails
   */
  void read(ProfilerDataInput in) throws IOException;

  /**
   * Writes data to the given message.
   *
   * @throws java.io.IOException  if writing fails
   */
  void write(CommMessage message) throws IOException;
}
