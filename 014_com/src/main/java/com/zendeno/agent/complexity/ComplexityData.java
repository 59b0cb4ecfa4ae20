/*
 * A data packet carrying the list of methods to measure, each with its script bundle. Reading the
 * packet replaces the list and immediately applies it through ComplexityRecorder.configure, so
 * receiving one reconfigures measurement. Writing delegates the list to Bundle.writeEntries.
 */
package com.zendeno.agent.complexity;

import com.zendeno.agent.bundle.Bundle;
import com.zendeno.agent.data.AbstractDataPacket;
import com.zendeno.agent.io.DataReader;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ComplexityData extends AbstractDataPacket {
    private List<ComplexityMethodSpec> entries = new ArrayList<ComplexityMethodSpec>();

    @Override
    protected void writeEntries(DataOutput out) throws IOException {
        Bundle.writeEntries(out, entries);
    }

    @Override
    public void readFrom(DataReader in, int version) throws IOException {
        // Cleared first so specs from an earlier packet do not survive a new read.
        entries.clear();
        Bundle.readEntries(in, entries, ComplexityMethodSpec.class);
        ComplexityRecorder.configure(entries);
    }

    public List<ComplexityMethodSpec> getEntries() {
        return entries;
    }

    /**
     * The bundle's name is used by ComplexityRecorder as the script name for the method's
     * configuration.
     */
    public static class ComplexityMethodSpec extends Bundle {
        private final String className;
        private final String methodName;
        private final String signature;

        public ComplexityMethodSpec(String name, File[] folders, String className, String methodName, String signature) throws IOException {
            super(name, folders);
            this.className = className;
            this.methodName = methodName;
            this.signature = signature;
        }

        public ComplexityMethodSpec(DataInput input) throws IOException {
            // Fields are read in the same order write emits them: bundle data first, then class
            // name, method name and signature as UTF strings.
            super(input);
            className = input.readUTF();
            methodName = input.readUTF();
            signature = input.readUTF();
        }

        @Override
        public void write(DataOutput output) throws IOException {
            super.write(output);
            output.writeUTF(className);
            output.writeUTF(methodName);
            output.writeUTF(signature);
        }

        public String getClassName() {
            return className;
        }

        public String getMethodName() {
            return methodName;
        }

        public String getSignature() {
            return signature;
        }
    }
}
