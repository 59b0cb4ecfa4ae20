package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.probe.Probe2;
import com.zendeno.api.agent.ScriptContext;

/**
 * Configuration for the file probe. Its only setting is the file filter script (see
 * FileFilterScript: script context and path in, whether the file is recorded out), which Probe2
 * loads, so there are no properties to read or write.
 */
public class FileProbeConfig extends Probe2 {
    public static final String FILE_FILTER_KEY = "fileFilter";

    @Override
    public void readFrom(Object context) {
    }

    @Override
    public void writeTo(Object context) {
    }

    @Override
    public String[] getPropertyNames() {
        return new String[]{FILE_FILTER_KEY};
    }

    @Override
    public Class[] getArgumentTypes(String name) {
        return new Class[]{ScriptContext.class, String.class};
    }

    @Override
    public String[] getArgumentNames(String name) {
        return new String[]{"scriptContext", "path"};
    }

    @Override
    public Class getArgumentType(String name) {
        return boolean.class;
    }
}
