/*
 * Holds the probe configuration for a single user script, stored under the key "fileFilter", which
 * FileProbe fetches through getFileFilter to decide for each path whether file activity is
 * recorded. The script-describing overrides declare that the script takes a ScriptContext and a
 * String path, returns a boolean and is bound to FileFilterScript. Reading XML is left entirely to
 * the superclass, and update and configure do nothing.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.scripts.FileFilterScript;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.api.agent.ScriptContext;

import java.io.IOException;

public class FileFilterConfig extends ProbeConfiguration {

    public static final String FILE_FILTER_SCRIPT = "fileFilter";
    
    public FileFilterScript getFileFilter() {
        return (FileFilterScript) getScript(FILE_FILTER_SCRIPT);
    }

    @Override
    public void readFromXml(XMLElement element) throws IOException {
        super.readFromXml(element);
    }
    
    @Override
    public void update(Object parameter) {
        
    }

    @Override
    public void configure(Object parameter) {
        
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        // No fields are compared, so any two instances of exactly this class are equal; hashCode
        // returns a constant to stay consistent with that.
        return true;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public String[] getScriptKeys() {
        return new String[] { FILE_FILTER_SCRIPT };
    }

    @Override
    public String[] getScriptParameterTypes(String key) {
        // The order must match getScriptParameterNames, so scriptContext is the ScriptContext and
        // path is the String. The same signature is returned for every key.
        return new String[] { ScriptContext.class .getName(), String.class .getName() };
    }

    @Override
    public String[] getScriptParameterNames(String key) {
        return new String[] { "scriptContext", "path" };
    }

    @Override
    public Class getScriptReturnType(String key) {
        return boolean.class;
    }

    @Override
    public Class getScriptInterface(String key) {
        return FileFilterScript .class;
    }
}
