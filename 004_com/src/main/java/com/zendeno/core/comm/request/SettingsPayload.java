/*
 * Mutable settings bundle, filled through setters and then written to the agent as nine scalar
 * fields followed by a counted list of ConfigEntry records; reading is unsupported. Any field
 * never set keeps its Java default, zero or false, and is still written.
 */
package com.zendeno.core.comm.request;

import com.zendeno.agent.io.AgentChannel;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.HeapVisitor;

import java.io.IOException;
import java.util.List;

public class SettingsPayload implements AgentChannel
{
  private int intA;
  private int intB;
  private int intC;
  private boolean flagA;
  private boolean flagB;
  private boolean flagC;
  private boolean flagD;
  private boolean flagE;
  private boolean flagF;
  private List<ConfigEntry> entries;

  public void setFlagF(boolean flagF)
  {
    this.flagF = flagF;
  }

  public void setIntA(int intA) {
    this.intA = intA;
  }

  public void setIntB(int intB) {
    this.intB = intB;
  }

  public void setIntC(int intC) {
    this.intC = intC;
  }

  public void setFlagA(boolean flagA) {
    this.flagA = flagA;
  }

  public void setFlagB(boolean flagB) {
    this.flagB = flagB;
  }

  public void setFlagC(boolean flagC) {
    this.flagC = flagC;
  }

  public void setFlagD(boolean flagD) {
    this.flagD = flagD;
  }

  public void setFlagE(boolean flagE) {
    this.flagE = flagE;
  }

  public void setEntries(List<ConfigEntry> entries) {
    this.entries = entries;
  }

  @Override
  public void read(DataReader dataReader, int version) throws IOException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void write(HeapVisitor heapVisitor, int protocolVersion) throws IOException
  {
    // The wire order differs from the field order: flagA, flagC, flagB, flagF, intA, flagD, intB,
    // intC, flagE. Reordering these calls changes the byte layout the reader receives.
    heapVisitor.writeBoolean(flagA);
    heapVisitor.writeBoolean(flagC);
    heapVisitor.writeBoolean(flagB);
    heapVisitor.writeBoolean(flagF);
    heapVisitor.writeInt(intA);
    heapVisitor.writeBoolean(flagD);
    heapVisitor.writeInt(intB);
    heapVisitor.writeInt(intC);
    heapVisitor.writeBoolean(flagE);
    // A null entry list is sent as count 0, and each entry is written as a UTF name followed by
    // two booleans.
    if (entries == null) {
      heapVisitor.writeInt(0);
    } else {
      heapVisitor.writeInt(entries.size());
      for (ConfigEntry entry : entries) {
        heapVisitor.writeUTF(entry.name);
        heapVisitor.writeBoolean(entry.flagOne);
        heapVisitor.writeBoolean(entry.flagTwo);
      }
    }
  }

  public static class ConfigEntry
  {
    String name;
    boolean flagOne;
    boolean flagTwo;

    public ConfigEntry(String name, boolean flagOne, boolean[] flags)
    {
      this.name = name;
      this.flagOne = flagOne;
      // Only the first array element is kept, and a null or empty array yields false; for example,
      // {true, false} stores true.
      this.flagTwo = ((flags != null) && (flags.length > 0) ? flags[0] : false);
    }
  }
}
