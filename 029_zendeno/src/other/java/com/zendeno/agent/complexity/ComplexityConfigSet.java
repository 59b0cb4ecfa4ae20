/*
 * Sends a list of method entries as an agent message and, when one is received, installs them as
 * the complexity interceptions. writeData passes the list to ClassFileEntry.writeEntries. readData
 * empties the list, refills it through ClassFileEntry.readEntries, which builds each MethodEntry
 * from the stream, and then hands the whole list to ComplexityManager.registerMethods, which
 * replaces the active configurations.
 */
package com.zendeno.agent.complexity;

import com.zendeno.agent.classfiles.ClassFileEntry;
import com.zendeno.agent.messages.AgentMessage;
import com.zendeno.agent.io.DataReader;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ComplexityConfigSet extends AgentMessage {
    private List<MethodEntry> entries = new ArrayList<MethodEntry>();

    @Override
    protected void writeData(DataOutput dos) throws IOException {
        ClassFileEntry.writeEntries(dos, entries);
    }

    @Override
    public void readData(DataReader dis, int version) throws IOException {
        // The list is cleared first so that a reused message holds only the entries of the latest
        // read, not those of earlier reads as well.
        entries.clear();
        ClassFileEntry.readEntries(dis, entries, MethodEntry.class);
        ComplexityManager.registerMethods(entries);
    }

    public List<MethodEntry> getEntries() {
        return entries;
    }

    public static class MethodEntry extends ClassFileEntry {
        private final String className;
        private final String methodName;
        private final String signature;

        public MethodEntry(String scriptName, File[] files, String className, String methodName, String signature) throws IOException {
            super(scriptName, files);
            this.className = className;
            this.methodName = methodName;
            this.signature = signature;
        }

        /**
         * The three strings are read after the base fields, in the same order that write() emits
         * them; changing one order without the other misaligns the stream.
         */
        public MethodEntry(DataInput dis) throws IOException {
            super(dis);
            this.className = dis.readUTF();
            this.methodName = dis.readUTF();
            this.signature = dis.readUTF();
        }

        @Override
        public void write(DataOutput dos) throws IOException {
            super.write(dos);
            dos.writeUTF(className);
            dos.writeUTF(methodName);
            dos.writeUTF(signature);
        }

        public String getClassName() {
            return this.className;
        }

        public String getMethodName() {
            return this.methodName;
        }

        public String getSignature() {
            return this.signature;
        }
    }
}
