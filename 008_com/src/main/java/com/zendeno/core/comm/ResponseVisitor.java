package com.zendeno.core.comm;

import com.zendeno.agent.util.ProfilerDataInput;

import java.io.IOException;

/**
 * Reads and writes the data that belongs to a command. Implementations override one of the two
 * pairs, read and write or readFrom and writeTo; each method of a pair leads to its counterpart in
 * the other pair.
 */
public interface ResponseVisitor
{
  /**
   * Reads data from the given input.
   *
   * @throws java.io.IOException  if reading fails
   */
  default void read(ProfilerDataInput in) throws IOException {
    readFrom(in);
  }

  /**
   * Writes data to the given message.
   *
   * @throws java.io.IOException  if writing fails
   */
  default void write(CommMessage message) throws IOException {
    writeTo(message);
  }

  default void readFrom(ProfilerDataInput in) throws IOException {
    read(in);
  }

  default void writeTo(CommMessage message) throws IOException {
    write(message);
  }
}
