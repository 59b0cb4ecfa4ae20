/*
 * Data packet that carries telemetry script bundles and installs them when read. read replaces the
 * entry list and creates each entry's script by class name through SessionLoader, using the system
 * class loader. Each script is wrapped in a ScriptTelemetry keyed by the entry's telemetry and
 * line names, and the whole list goes to Sampler.updateScriptTelemetries. write only serializes
 * the entries.
 */
package com.zendeno.agent.sampler;

import com.zendeno.agent.bundle.Bundle;
import com.zendeno.agent.config.SessionLoader;
import com.zendeno.agent.protocol.AbstractDataPacket;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.scripts.TelemetryScript;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ScriptTelemetryMessage extends AbstractDataPacket {
    private List<ScriptEntry> scripts = new ArrayList<ScriptEntry>();

    @Override
    protected void write(DataOutput out) throws IOException {
        Bundle.writeEntries(out, scripts);
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        // Clearing first means a second read on the same message does not mix old entries with new
        // ones.
        scripts.clear();
        Bundle.readEntries(in, scripts, ScriptEntry.class);
        List<ScriptTelemetry> telemetryList = new ArrayList<ScriptTelemetry>();
        for (ScriptEntry scriptEntry : scripts) {
            // A script that fails to load is reported on stderr and skipped, so the remaining
            // scripts still reach the sampler.
            try {
                TelemetryScript script = (TelemetryScript)SessionLoader.newScript(scriptEntry.getName(),
                                                                                  ClassLoader.getSystemClassLoader());
                telemetryList.add(new ScriptTelemetry(scriptEntry.telemetryName, scriptEntry.lineName, script));
            }
            catch (Throwable e) {
                System.err.println("ZendeNo> could not load telemetry script class");
                e.printStackTrace();
            }

        }
        // Called even when every load failed, in which case the list is empty.
        Sampler.updateScriptTelemetries(telemetryList);
    }

    public List<ScriptEntry> getScripts() {
        return scripts;
    }

    /**
     * A Bundle (class name plus classpath) extended with the telemetry and line names that become
     * the ScriptTelemetry key.
     */
    public static class ScriptEntry extends Bundle {
        private final String telemetryName;
        private final String lineName;

        public ScriptEntry(String className, File[] classpath, String telemetryName, String lineName) throws IOException {
            super(className, classpath);
            this.telemetryName = telemetryName;
            this.lineName = lineName;
        }

        /**
         * Reads the base Bundle data first, then telemetryName, then lineName; this must match
         * write below.
         */
        public ScriptEntry(DataInput in) throws IOException {
            super(in);
            telemetryName = in.readUTF();
            lineName = in.readUTF();
        }

        @Override
        public void write(DataOutput out) throws IOException {
            // The base data must be written first, mirroring the DataInput constructor.
            super.write(out);
            out.writeUTF(telemetryName);
            out.writeUTF(lineName);
        }
    }
}
