/*
 * Keeps an ordered list of filter rules and groups, reads and writes them as XML child elements,
 * and classifies a name against them. readXml replaces the whole list. It keeps only children
 * tagged filter or group, and drops any group that ends up with no rules. classify passes the list
 * to ProfileType.classify together with the agent's default filters.
 */
package com.zendeno.config.filter;

import com.zendeno.agent.util.AgentFilters;
import com.zendeno.config.ConditionalSettings;
import com.zendeno.core.model.FilterLevel;
import com.zendeno.core.filter.ProfileType;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public class FilterList extends ConditionalSettings
{
    private List<FilterRule> entries = new ArrayList<FilterRule>();

    public List<FilterRule> getEntries()
    {
        return entries;
    }

    public void setEntries(List<FilterRule> entries)
    {
        this.entries = entries;
    }

    @Override
    public void writeXml(Element element)
    {
        super.writeXml(element);

        for (FilterRule entry : entries)
        {
            Element filterElem = new Element(entry.getElementName());
            entry.writeXml(filterElem);
            element.addContent(filterElem);
        }
    }

    @Override
    public void readXml(Element element)
    {
        super.readXml(element);
        // Clearing first makes a read replace any earlier entries instead of appending to them.
        entries.clear();

        for (Element filterElem : element.getChildren())
        {
            FilterRule filter = null;
            String tagName = filterElem.getName();
            if (FilterRule.FILTER_TAG.equals(tagName))
            {
                filter = new FilterRule();
            }
            else if (FilterGroup.GROUP_TAG.equals(tagName))
            {
                filter = new FilterGroup();
            }
            else
            {
                // Children with any other tag are skipped.
                continue;
            }
            filter.readXml(filterElem);

            if (filter instanceof FilterGroup)
            {
                FilterGroup filterGroup = (FilterGroup)filter;
                // getRules falls back to the group's template here, so a group with no filter
                // children but a non-empty template is kept.
                if (filterGroup.getRules().size() == 0)
                {
                    // Groups without rules are skipped
                    continue;
                }
            }

            entries.add(filter);
        }
    }

    public boolean isExcluded(String filtered, FilterLevel configPrefix)
    {
        // Any result other than PROFILED, such as COMPACT or IGNORED, counts as excluded.
        return classify(filtered, configPrefix) != ProfileType.PROFILED;
    }

    public ProfileType classify(String filtered, FilterLevel configPrefix)
    {
        return ProfileType.classify(getEntries(), filtered, configPrefix, AgentFilters.DEFAULT, false);
    }

    @Override
    protected boolean isActive()
    {
        return entries.isEmpty();
    }

}
