package com.zendeno.config.filter;

import com.zendeno.agent.util.AgentFilters;
import com.zendeno.config.ConditionalSettings;
import com.zendeno.core.filter.FilterContext;
import com.zendeno.core.filter.ProfileType;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

/**
 * Entries keep their order, which is passed to ProfileType.classify.
 */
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
    public void writeElement(Element element)
    {
        super.writeElement(element);

        for (FilterRule entry : entries)
        {
            Element filterElem = new Element(entry.getElementName());
            entry.writeElement(filterElem);
            element.addContent(filterElem);
        }
    }

    @Override
    public void readElement(Element element)
    {
        super.readElement(element);
        // Reading replaces every current entry; child elements other than filter and group are
        // skipped.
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
                continue;
            }
            filter.readElement(filterElem);

            if (filter instanceof FilterGroup)
            {
                FilterGroup filterGroup = (FilterGroup)filter;
                // Groups with no rules after reading, whether explicit or from the template, are
                // left out.
                if (filterGroup.getRules().size() == 0)
                {
                    // Groups without rules are skipped
                    continue;
                }
            }

            entries.add(filter);
        }
    }

    /**
     * Any result other than PROFILED counts as excluded, including COMPACT.
     */
    public boolean isExcluded(String filtered, FilterContext configPrefix)
    {
        return classify(filtered, configPrefix) != ProfileType.PROFILED;
    }

    public ProfileType classify(String filtered, FilterContext configPrefix)
    {
        return ProfileType.classify(getEntries(), filtered, configPrefix, AgentFilters.DEFAULT, false);
    }

    @Override
    protected boolean isActive()
    {
        return entries.isEmpty();
    }

}
