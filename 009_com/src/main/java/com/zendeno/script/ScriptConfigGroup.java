/*
 * Groups the conditional script entries for one owner class, method and descriptor behind a single
 * enabled switch. The group stores itself in XML as an enabled flag plus one "entry" child per
 * entry, compiles its entries only while enabled, and can be compared with another group to report
 * which kinds of change apply. Entries read from XML or made by newEntry carry the group's owner
 * data.
 */
package com.zendeno.script;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import com.welneria.codeeditor.compiler.CompilationException;
import com.zendeno.agent.config.ChangeType;
import com.zendeno.model.ConfigItem;
import org.jdom2.Element;

public class ScriptConfigGroup extends ConfigItem implements Cloneable
{
    private String ownerClass;
    private String ownerMethod;
    private String descriptor;
    private boolean enabled = false;

    private List<ConditionalScriptConfig> entries = new ArrayList<ConditionalScriptConfig>();

    public ScriptConfigGroup(String ownerClass, String ownerMethod, String descriptor)
    {
        this.ownerClass = ownerClass;
        this.ownerMethod = ownerMethod;
        this.descriptor = descriptor;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        firePropertyChange("enabled", this.enabled, enabled);
        this.enabled = enabled;
    }


    @Override
    public void readElement(Element root)
    {
        // The current value is passed as the fallback when no flag is stored. Entries read here
        // are appended to any already in the list, each built with the group's owner data before
        // it reads its own element.
        enabled = readBoolean(root, "enabled", enabled);
        for (Element conditionElement : (List<Element>)root.getChildren("entry"))
        {
            ConditionalScriptConfig config = new ConditionalScriptConfig(ownerClass, ownerMethod, descriptor);
            config.readElement(conditionElement);
            entries.add(config);
        }
    }

    @Override
    public void writeElement(Element root)
    {
        // Entries are written in list order, each wrapped in its own "entry" element, which is the
        // layout readElement reads back.
        writeBoolean(root, "enabled", enabled);
        for (ConditionalScriptConfig entry : entries)
        {
            Element conditionalElement = new Element("entry");
            entry.writeElement(conditionalElement);
            root.addContent(conditionalElement);
        }
    }


    public void compile(ScriptSettings classSettings, ScriptCompileContext context) throws IOException, CompilationException
    {
        // A disabled group compiles nothing, whatever each entry's own flag says; inside an
        // enabled group each entry still decides for itself.
        if (enabled)
        {
            for (ConditionalScriptConfig entry : entries)
            {
                entry.compile(classSettings, context);
            }
        }
    }

    public ConditionalScriptConfig newEntry()
    {
        // The entry starts enabled but is not added to the list; callers add it through
        // getEntries.
        return new ConditionalScriptConfig(ownerClass, ownerMethod, descriptor, true);
    }


    /**
     * Returns the live list, so changes made through it become part of this group's state, its
     * equality and its XML output.
     */
    public List<ConditionalScriptConfig> getEntries()
    {
        return entries;
    }

    public ScriptConfigGroup copy()
    {
        try
        {
            // Delegates to the superclass clone; if that throws CloneNotSupportedException, the
            // trace is printed and null is returned.
            return (ScriptConfigGroup)super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean equals(Object o)
    {
        // Entry lists must match element by element in the same order, as List.equals requires.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ScriptConfigGroup other = (ScriptConfigGroup)o;

        if (enabled != other.enabled)
        {
            return false;
        }
        if (!Objects.equals(ownerClass, other.ownerClass))
        {
            return false;
        }
        if (!Objects.equals(ownerMethod, other.ownerMethod))
        {
            return false;
        }
        if (!Objects.equals(descriptor, other.descriptor))
        {
            return false;
        }
        if (!Objects.equals(entries, other.entries))
        {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        // Uses the same five fields as equals, so equal groups get equal hash codes.
        int result = ownerClass != null ? ownerClass.hashCode() : 0;
        result = 31 * result + (ownerMethod != null ? ownerMethod.hashCode() : 0);
        result = 31 * result + (descriptor != null ? descriptor.hashCode() : 0);
        result = 31 * result + (enabled ? 1 : 0);
        result = 31 * result + (entries != null ? entries.hashCode() : 0);
        return result;
    }

    public static EnumSet<ChangeType> compareGroups(ChangeType domain, ScriptConfigGroup loadedGroup, ScriptConfigGroup updatedGroup)
    {
        if (loadedGroup == null || updatedGroup == null)
        {
            // Two nulls mean no change; exactly one null means the whole domain changed.
            return (loadedGroup == updatedGroup) ? EnumSet.noneOf(ChangeType.class) : EnumSet.of(domain);
        }
        // A null entry list counts as empty, and differing sizes report the domain without any
        // entry being compared.
        List<ConditionalScriptConfig> loadedEntries = (loadedGroup.entries != null) ? loadedGroup.entries : Collections.<ConditionalScriptConfig>emptyList();
        List<ConditionalScriptConfig> updatedEntries = (updatedGroup.entries != null) ? updatedGroup.entries : Collections.<ConditionalScriptConfig>emptyList();
        if (loadedEntries.size() != updatedEntries.size())
        {
            return EnumSet.of(domain);
        }
        EnumSet<ChangeType> result = EnumSet.noneOf(ChangeType.class);
        // Entries are paired by position and the per-pair results are joined, so a pair whose code
        // differs adds the domain while a pair differing only in other state adds
        // SCRIPT_COMPILATION_DETAILS. The groups' own enabled flags and owner data are not
        // consulted here.
        for (int i = 0; i < loadedEntries.size(); i++)
        {
            ConditionalScriptConfig loadedConfig = loadedEntries.get(i);
            ConditionalScriptConfig updatedConfig = updatedEntries.get(i);
            result.addAll(ConditionalScriptConfig.compareConditionalConfigs(domain, loadedConfig, updatedConfig));
        }
        return result;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return copy();
    }
}
