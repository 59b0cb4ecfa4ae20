/*
 * Decodes a set of MBean names from the agent, along with an elapsed time in nanoseconds and two
 * flags. When the agent reports no change, the set given to the constructor is used instead of a
 * freshly read one. After read, names is never null, and a freshly read set cannot be modified.
 */
package com.zendeno.core.comm.mbean;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.HeapVisitor;
import com.zendeno.core.comm.message.Response;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MBeanListResponse extends Response
{
  private Set<String> names;
  private final Set<String> fixedNames;
  private long elapsedNanos;
  private boolean nonNotifiableServers;
  private boolean changed;

  public MBeanListResponse(Set<String> fixedNames) {
    this.fixedNames = fixedNames;
  }

  @Override
  public void read(DataReader dataReader, int version) throws IOException
  {
    super.read(dataReader, version);

    boolean hasData = dataReader.readBoolean();
    if (hasData) {
      elapsedNanos = dataReader.readLong();
      nonNotifiableServers = dataReader.readBoolean();
      changed = dataReader.readBoolean();
      // When nothing changed, only the three scalar fields are read. Names fall back to the
      // constructor's set, or to an empty set if that is null.
      if (changed)
      {
        names = new HashSet<String>();
        int length = dataReader.readInt();
        for (int i = 0; i < length; i++) {
          String name = dataReader.readUTF();
          // Empty strings are dropped and duplicates collapse in the HashSet, so the set can be
          // smaller than the count read.
          if (!name.isEmpty()) {
            names.add(name);
          }
        }
        names = Collections.unmodifiableSet(names);
      }
      else if (fixedNames == null) {
        names = Collections.emptySet();
      }
      else {
        names = fixedNames;
      }
    }
    else {
      names = Collections.emptySet();
    }
  }

  public Set<String> getNames()
  {
    return names;
  }

  public long getElapsedNanos()
  {
    return elapsedNanos;
  }

  public boolean isNonNotifiableServers() {
    return nonNotifiableServers;
  }

  public boolean isChanged() {
    return changed;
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
    return "MBeanList{" +
            "names=" + names +
            ", elapsedNanos=" + elapsedNanos +
            ", nonNotifiableServers=" + nonNotifiableServers +
            ", changed=" + changed +
            '}';
  }
}
