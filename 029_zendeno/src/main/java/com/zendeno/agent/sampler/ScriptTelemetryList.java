/*
 * Carries a list of telemetry script class entries inside an agent message. writeEntries
 * serializes the ScriptEntry list. readEntries replaces that list with the entries read from the
 * stream, instantiates each script class through the system class loader and hands the scripts
 * that loaded to the Sampler. A script that fails to load is reported on standard error and
 * skipped.
 */
package com.zendeno.agent.sampler;

import com.zendeno.agent.classfile.ClassFileEntry;
import com.zendeno.agent.protocol.AgentMessage;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.scripts.TelemetryScript;
import com.zendeno.agent.support.ClassInstantiator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ScriptTelemetryList extends AgentMessage {
    private List<ScriptEntry> entries = new ArrayList<ScriptEntry>();

    @Override
    protected void writeEntries(DataOutput dataOutput) throws IOException {
        ClassFileEntry.writeList(dataOutput, entries);
    }

    @Override
    public void readEntries(DataReader dataReader, int bytesToRead) throws IOException {
        // Clearing first makes a read replace the list rather than append to entries left from an
        // earlier read or from the sending side.
        entries.clear();
        ClassFileEntry.readList(dataReader, entries, ScriptEntry.class);

        List<TelemetryEntry> scripts = new ArrayList<TelemetryEntry>();
        for (ScriptEntry scriptEntry : entries) {
            try {
                TelemetryScript script = (TelemetryScript) ClassInstantiator.instantiate(scriptEntry.getClassData(), ClassLoader.getSystemClassLoader());
                scripts.add(new TelemetryEntry(scriptEntry.scriptClassName, scriptEntry.scriptLabel, script));
            } catch (Throwable e) {
                System.err.println("ZendeNo> could not load telemetry script class");
                e.printStackTrace();
            }
        }

        // Runs even when no script loaded, passing an empty list in that case.
        Sampler.updateScriptTelemetries(scripts);
    }

    public List<ScriptEntry> getEntries() {
        return entries;
    }

    public static class ScriptEntry extends ClassFileEntry {
        private final String scriptClassName;
        private final String scriptLabel;

        public ScriptEntry(String scriptSource, File[] libraries, String scriptClassName, String scriptLabel) throws IOException {
            super(scriptSource, libraries);
            this.scriptClassName = scriptClassName;
            this.scriptLabel = scriptLabel;
        }

        /**
         * Reads in the same order write emits: the base class data first, then the class name,
         * then the label.
         */
        public ScriptEntry(DataInput dataInput) throws IOException {
            super(dataInput);
            this.scriptClassName = dataInput.readUTF();
            this.scriptLabel = dataInput.readUTF();
        }

        @Override
        public void write(DataOutput dataOutput) throws IOException {
            super.write(dataOutput);
            dataOutput.writeUTF(scriptClassName);
            dataOutput.writeUTF(scriptLabel);
        }

    }

}
