package com.zendeno.classpath;

import com.app.ide.script.CompileException;
import com.zendeno.settings.PathListSupport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

/**
 * An ordered list of scripts for one script slot; each enabled entry gets its own class.
 */
public class ScriptListEntry extends PathListSupport {
    private final String elementName;
    private final String prefix;
    private final String scopeName;
    private final List<ScriptEntry> scripts = new ArrayList<>();

    public ScriptListEntry(String elementName, String prefix, String scopeName) {
        this.elementName = elementName;
        this.prefix = prefix;
        this.scopeName = scopeName;
    }

    public List<ScriptEntry> getScripts() {
        return scripts;
    }

    /**
     * A new enabled entry for this slot; it is not added to the list.
     */
    public ScriptEntry createScript() {
        return new ScriptEntry(elementName, prefix, scopeName, true);
    }

    @Override
    public void readSettings(Element element) {
        scripts.clear();
        for (Element child : element.getChildren("entry")) {
            ScriptEntry script = new ScriptEntry(elementName, prefix, scopeName);
            script.readSettings(child);
            scripts.add(script);
        }
    }

    @Override
    public void writeSettings(Element element) {
        // The agent loads a list only when its element is marked enabled; this list has no switch
        // of its own, each entry has one.
        writeAttribute(element, "enabled", true);
        for (ScriptEntry script : scripts) {
            Element child = new Element("entry");
            script.writeSettings(child);
            element.addContent(child);
        }
    }

    public void writeScript(MethodDescriptor2 method, ConfigWriter writer) throws IOException, CompileException {
        for (ScriptEntry script : scripts) {
            script.writeScript(method, writer);
        }
    }

    @Override
    public ScriptListEntry copy() {
        ScriptListEntry copy = new ScriptListEntry(elementName, prefix, scopeName);
        for (ScriptEntry script : scripts) {
            copy.scripts.add(script.copy());
        }
        return copy;
    }
}
