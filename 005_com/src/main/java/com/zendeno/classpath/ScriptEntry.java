package com.zendeno.classpath;

import com.app.ide.script.CompileException;
import com.zendeno.settings.PathListSupport;

import java.io.IOException;

import org.jdom2.Element;

/**
 * One persisted script: its code, whether it is enabled, and the id its compiled class is named
 * after. Editing the code updates lastModified, which makes the writer regenerate the class.
 */
public class ScriptEntry extends PathListSupport {
    private static final String CODE_ELEMENT = "code";

    private final String elementName;
    private final String prefix;
    private final String scopeName;
    private boolean enabled;
    private String id = "";
    private String text = "";
    private long lastModified;

    public ScriptEntry(String elementName, String prefix, String scopeName) {
        this(elementName, prefix, scopeName, false);
    }

    public ScriptEntry(String elementName, String prefix, String scopeName, boolean enabled) {
        this.elementName = elementName;
        this.prefix = prefix;
        this.scopeName = scopeName;
        this.enabled = enabled;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return scopeName;
    }

    /**
     * A configurable script stores its own enabled flag; the owner of a non-configurable one
     * stores it.
     */
    protected boolean isConfigurable() {
        return true;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        notifyBooleanChange("enabled", this.enabled, enabled);
        this.enabled = enabled;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        if (!text.equals(this.text)) {
            lastModified = System.currentTimeMillis();
        }
        notifyStringChange("text", this.text, text);
        this.text = text;
    }

    /**
     * The code on one line: a single line as is, otherwise the first non-blank line with " [...]".
     */
    public String getDisplayText() {
        String[] lines = text.split("\n");
        if (lines.length == 1) {
            return lines[0];
        }
        for (String line : lines) {
            if (line.trim().length() > 0) {
                return line + " [...]";
            }
        }
        return "";
    }

    @Override
    public void readSettings(Element element) {
        Element root = element.getChild(elementName);
        if (root != null) {
            id = readStringAttribute(root, "id", id);
            lastModified = readLong(root, "lastModified", lastModified);
            if (isConfigurable()) {
                enabled = readAttribute(root, "enabled", enabled);
            }
            Element code = root.getChild(CODE_ELEMENT);
            if (code != null) {
                text = code.getText();
            }
        }
    }

    @Override
    public void writeSettings(Element element) {
        Element root = new Element(elementName);
        writeString(root, "id", id);
        writeLong(root, "lastModified", lastModified);
        if (!id.isEmpty()) {
            writeString(root, "compiledClassName", getCompiledClassName());
        }
        if (isConfigurable()) {
            writeAttribute(root, "enabled", enabled);
        }
        Element code = new Element(CODE_ELEMENT);
        code.setText(text);
        root.addContent(code);
        element.addContent(root);
    }

    /**
     * Adds the class of an enabled script to the writer. A script without an id gets the next one
     * from the writer, so its class name stays the same in later sessions.
     */
    public void writeScript(MethodDescriptor2 method, ConfigWriter writer) throws IOException, CompileException {
        if (!enabled) {
            return;
        }
        if (id.isEmpty()) {
            id = writer.nextScriptId();
        }
        if (scopeName == null) {
            writer.addScript(getCompiledClassName(), text, method, lastModified);
            return;
        }
        writer.beginSection(scopeName);
        writer.addScript(getCompiledClassName(), text, method, lastModified);
        writer.endSection();
    }

    /**
     * The agent loads the script by this name from the compiled scripts, for example
     * "__ZendeNo_ProbeScript_3".
     */
    private String getCompiledClassName() {
        return ConfigWriter.CLASS_PREFIX + prefix + "_" + id;
    }

    @Override
    public ScriptEntry copy() {
        return (ScriptEntry) super.copy();
    }
}
