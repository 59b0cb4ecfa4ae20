/*
 * Stores one script snippet with its id, generated class name and last-modified time, and persists
 * them under a child element named by elementName. The snippet is compiled into a class only when
 * the class file is missing or older than the last code change. Each instance listens to its own
 * property changes so that setting code stamps lastModified. Subclasses add attributes through the
 * unwrapRoot and readExtras hooks, which run while the root element is written or read.
 */
package com.zendeno.classpath;

import com.welneria.codegen.CodegenException;
import com.zendeno.settings.AbstractPathSettings;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.Objects;

import org.jdom2.Element;

public class ScriptConfig extends AbstractPathSettings implements PropertyChangeListener, Cloneable {
    private static final String ID_ATTRIBUTE = "id";
    private static final String LAST_MODIFIED_ATTRIBUTE = "lastModified";
    private static final String CODE_ELEMENT = "code";

    private String elementName;
    private String prefix;
    private String scopeName;
    /**
     * Empty until compile assigns one from the context counter; once set it is kept, so the class
     * name stays the same across compiles.
     */
    private String id = "";
    private String code = "";
    private String compiledClassName = "";
    /**
     * Zero until the code first changes; compile compares it with the class file's timestamp.
     */
    private long lastModified = 0;

    public static String normalizePath(String codePath) {
        // split drops trailing empty strings, so "foo\n" is one line and returns "foo", and ""
        // returns "". For "\n  foo\nbar", the first non-blank line gives "  foo [...]".
        String[] lines = codePath.split("\n");
        if (lines.length == 1) {
            return lines[0];
        }
        for (String line : lines) {
            // find first non-empty line
            if (line.trim().length() > 0) {
                return line + " [...]";
            }
        }
        // all lines are blank
        return "";
    }

    public ScriptConfig(String elementName, String prefix, String scopeName) {
        this.elementName = elementName;
        this.prefix = prefix;
        this.scopeName = scopeName;
        // Registering itself lets propertyChange stamp lastModified whenever setCode fires a
        // change.
        addChangeListener(this);
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        // Only the "code" property counts, so changing the compiled class name does not stamp the
        // time.
        if (e.getPropertyName().equals(CODE_ELEMENT)) {
            lastModified = System.currentTimeMillis();
        }
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        // The change fires before the field is written, and lastModified is stamped at that
        // moment.
        notifyStringChange("code", this.code, code);
        this.code = code;
    }

    public String getCompiledClassName() {
        return compiledClassName;
    }

    public void setCompiledClassName(String compiledClassName) {
        notifyStringChange("compiledClassName", this.compiledClassName, compiledClassName);
        this.compiledClassName = compiledClassName;
    }

    public String getCodeSummary() {
        return normalizePath(code);
    }

    @Override
    public void readSettings(Element elemConfig) {
        Element elemRoot = elemConfig.getChild(elementName);
        // A missing child element leaves every field at its current value; readExtras runs before
        // the code child is read.
        if (elemRoot != null) {
            id = readString(elemRoot, ID_ATTRIBUTE, id);
            compiledClassName = readString(elemRoot, "compiledClassName", compiledClassName);
            lastModified = readLong(elemRoot, LAST_MODIFIED_ATTRIBUTE, lastModified);
            readExtras(elemRoot);
            Element elemCode = elemRoot.getChild(CODE_ELEMENT);
            if (elemCode != null) {
                code = elemCode.getText();
            }
        }
    }

    @Override
    public void writeSettings(Element elemConfig) {
        Element elemRoot = new Element(elementName);
        writeAttribute(elemRoot, ID_ATTRIBUTE, id);
        writeAttribute(elemRoot, "compiledClassName", compiledClassName);
        writeLong(elemRoot, LAST_MODIFIED_ATTRIBUTE, lastModified);
        // Subclass attributes are added to the root before the code child is appended.
        unwrapRoot(elemRoot);
        Element elemCode = new Element(CODE_ELEMENT);
        elemCode.setText(code);
        elemRoot.addContent(elemCode);
        elemConfig.addContent(elemRoot);
    }

    protected void unwrapRoot(Element elemRoot) {
    }

    protected void readExtras(Element elemRoot) {
    }

    public void compile(ScriptMethod method, CompileContext compileContext) throws IOException, CodegenException {
        if (id.isEmpty()) {
            // The id comes from the shared counter; for example, a counter of 3 gives id "3", and
            // the next script gets "4".
            id = compileContext.nextUniqueName();
        }
        // For example, prefix "x" and id "3" give "__ZendeNo_x_3".
        compiledClassName = ScriptClassCompiler.CLASS_PREFIX + prefix + "_" + id;
        // The class file is rebuilt when it is missing or older than lastModified, for example
        // when it was written before the last setCode; otherwise the compiler is not invoked.
        File compiledFile = new File(compileContext.getOutputDir(), compiledClassName + ".class");
        // check whether generated class is up-to-date
        if (!compiledFile.exists() || compiledFile.lastModified() < lastModified) {
            // the scope name becomes part of the name path shown with compiler errors
            if (scopeName != null) {
                // pushName and popName bracket the compile, so the name path goes back to its
                // previous state for the next script.
                compileContext.pushName(scopeName);
            }
            compileContext.getCompiler().compileScript(code, compiledClassName, method, compileContext);
            if (scopeName != null) {
                compileContext.popName();
            }
        }
    }

    public ScriptConfig copy() {
        try {
            // super.clone is the AbstractPathSettings copy, not this class's clone, which
            // delegates here. The copied listeners are dropped and the copy registers itself, so
            // code changes on the copy stamp the copy's lastModified rather than the original's.
            ScriptConfig config = (ScriptConfig) super.clone();
            config.removeAllChangeListeners();
            config.addChangeListener(config);
            return config;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        return "ScriptConfig{" +
                "code='" + code + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ScriptConfig config = (ScriptConfig) o;
        // lastModified is part of equality, so two configs with the same code edited at different
        // times are not equal.
        if (lastModified != config.lastModified) return false;
        if (!Objects.equals(elementName, config.elementName)) return false;
        if (!Objects.equals(prefix, config.prefix)) return false;
        if (!Objects.equals(scopeName, config.scopeName)) return false;
        if (!Objects.equals(id, config.id)) return false;
        if (!Objects.equals(code, config.code)) return false;
        if (!Objects.equals(compiledClassName, config.compiledClassName)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = elementName != null ? elementName.hashCode() : 0;
        result = 31 * result + (prefix != null ? prefix.hashCode() : 0);
        result = 31 * result + (scopeName != null ? scopeName.hashCode() : 0);
        result = 31 * result + (id != null ? id.hashCode() : 0);
        result = 31 * result + (code != null ? code.hashCode() : 0);
        result = 31 * result + (compiledClassName != null ? compiledClassName.hashCode() : 0);
        result = 31 * result + (int) (lastModified ^ (lastModified >>> 32));
        return result;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
