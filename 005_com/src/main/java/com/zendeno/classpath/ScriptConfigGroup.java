/*
 * Holds an ordered list of ConditionalScriptConfig entries behind one group-wide enabled flag, and
 * persists them as "entry" children of a JDOM element. Every entry is built with the group's
 * element name, prefix and scope name, so all entries share one naming scheme. compile runs only
 * while the group is enabled, and each entry then applies its own enabled check. The static diff
 * reports which ChangeKind values a change between two groups implies.
 */
package com.zendeno.classpath;

import com.welneria.codegen.CodegenException;
import com.zendeno.agent.config.ChangeKind;
import com.zendeno.settings.AbstractPathSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import org.jdom2.Element;

public class ScriptConfigGroup extends AbstractPathSettings implements Cloneable {
    private String elementName;
    private String prefix;
    private String scopeName;

    /**
     * A group starts disabled until readSettings or setEnabled turns it on.
     */
    private boolean enabled = false;
    private List<ConditionalScriptConfig> entries = new ArrayList<>();

    public ScriptConfigGroup(String elementName, String prefix, String scopeName) {
        this.elementName = elementName;
        this.prefix = prefix;
        this.scopeName = scopeName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        // The old and new values are announced before the field is updated.
        notifyBooleanChange("enabled", this.enabled, enabled);
        this.enabled = enabled;
    }

    @Override
    public void readSettings(Element elemConfig) {
        enabled = readBoolean(elemConfig, "enabled", enabled);
        // Each "entry" child becomes an entry that is created disabled and then filled from the
        // element; the entries are appended to whatever the list already holds.
        for (Element elemSnippet : (List<Element>) elemConfig.getChildren("entry")) {
            ConditionalScriptConfig snippet = new ConditionalScriptConfig(elementName, prefix, scopeName);
            snippet.readSettings(elemSnippet);
            entries.add(snippet);
        }
    }

    @Override
    public void writeSettings(Element elemConfig) {
        writeBoolean(elemConfig, "enabled", enabled);
        for (ConditionalScriptConfig scriptConfig : entries) {
            // Each entry writes into its own new "entry" element, which is the layout that
            // readSettings reads back.
            Element elemSnippet = new Element("entry");
            scriptConfig.writeSettings(elemSnippet);
            elemConfig.addContent(elemSnippet);
        }
    }

    public void compile(ScriptMethod method, CompileContext context) throws IOException, CodegenException {
        if (enabled) {
            for (ConditionalScriptConfig config : entries) {
                config.compile(method, context);
            }
        }
    }

    public ConditionalScriptConfig createEntry() {
        // New entries start enabled, unlike entries read from settings, which default to disabled
        // until their stored flag is read.
        return new ConditionalScriptConfig(elementName, prefix, scopeName, true);
    }

    public List<ConditionalScriptConfig> getEntries() {
        return entries;
    }

    public ScriptConfigGroup copyGroup() {
        try {
            // super.clone is the AbstractPathSettings copy, not this class's clone; calling clone
            // here would recurse, because clone delegates back to this method.
            return (ScriptConfigGroup) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ScriptConfigGroup that = (ScriptConfigGroup) o;
        if (enabled != that.enabled) return false;
        if (!Objects.equals(elementName, that.elementName)) return false;
        if (!Objects.equals(prefix, that.prefix)) return false;
        if (!Objects.equals(scopeName, that.scopeName)) return false;
        if (!Objects.equals(entries, that.entries)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = elementName != null ? elementName.hashCode() : 0;
        result = 31 * result + (prefix != null ? prefix.hashCode() : 0);
        result = 31 * result + (scopeName != null ? scopeName.hashCode() : 0);
        result = 31 * result + (enabled ? 1 : 0);
        result = 31 * result + (entries != null ? entries.hashCode() : 0);
        return result;
    }

    public static EnumSet<ChangeKind> diff(ChangeKind changeKind, ScriptConfigGroup oldGroup, ScriptConfigGroup newGroup) {
        if (oldGroup != null && newGroup != null) {
            List<ConditionalScriptConfig> oldList = oldGroup.entries != null ? oldGroup.entries : Collections.<ConditionalScriptConfig>emptyList();
            List<ConditionalScriptConfig> newList = newGroup.entries != null ? newGroup.entries : Collections.<ConditionalScriptConfig>emptyList();
            // A different entry count is reported as the given kind without comparing any entries.
            if (oldList.size() != newList.size()) {
                return EnumSet.of(changeKind);
            } else {
                EnumSet<ChangeKind> result = EnumSet.noneOf(ChangeKind.class);
                // With equal counts, entries are compared by position and their results are
                // merged. For example, if only the second entry's code differs the result is
                // {changeKind}, and if only its compiled class name differs the result is
                // {SCRIPT_COMPILATION_DETAILS}.
                for (int i = 0; i < oldList.size(); i++) {
                    result.addAll(ConditionalScriptConfig.diff(changeKind, oldList.get(i), newList.get(i)));
                }
                return result;
            }
        } else {
            // Both null means no change, while exactly one null counts as changeKind.
            if (oldGroup == newGroup) {
                return EnumSet.noneOf(ChangeKind.class);
            } else {
                return EnumSet.of(changeKind);
            }
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Routes Cloneable copies through copyGroup.
        return copyGroup();
    }
}
