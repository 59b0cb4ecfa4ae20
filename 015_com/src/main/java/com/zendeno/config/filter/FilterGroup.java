/*
 * Holds a group of filter rules that can start from a template of exclude patterns and is saved as
 * XML. The rule list is built only when needed: getRules turns each template pattern into a rule,
 * readXml and setRules replace the list outright, and setTemplate clears it so that the next
 * getRules rebuilds it from the new template. When writing, the group stores only the template
 * reference while its rules still match the template's patterns. Once they differ, it writes the
 * rules themselves and records the template as NONE.
 */
package com.zendeno.config.filter;

import com.zendeno.core.filter.ProfileType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jdom2.Element;

public class FilterGroup extends FilterRule implements ProfileType.Group {
    public static final String GROUP_TAG = "group";
    private static final String TEMPLATE_ATTRIBUTE = "template";
    /**
     * Null means not yet built; getRules then fills it from the current template.
     */
    private List<FilterRule> rules;
    private FilterTemplate template = FilterTemplate.NONE;

    public FilterGroup() {
    }

    @Override
    public String getElementName() {
        return "group";
    }

    /**
     * Builds the list once while it is null. A pattern whose first character is the ignored prefix
     * loses that character and becomes an IGNORED rule; any other pattern becomes a COMPACT rule.
     */
    public List<FilterRule> getRules() {
        if (this.rules == null) {
            this.rules = new ArrayList<>();
            for (String rule : this.template.getExcludes()) {
                FilterRule filterRule = new FilterRule();
                rule = rule.trim();
                FilterType type = FilterType.COMPACT;
                if (ProfileType.IGNORED.matchesPrefix(rule)) {
                    rule = rule.substring(1);
                    type = FilterType.IGNORED;
                }

                filterRule.setName(rule);
                filterRule.setType(type);
                this.rules.add(filterRule);
            }
        }

        return this.rules;
    }

    public void setRules(List<FilterRule> rules) {
        this.rules = rules;
    }

    public void setTemplate(FilterTemplate template) {
        this.template = template;
        // Dropping the rules makes the next getRules call rebuild them from the new template.
        this.rules = null;
    }

    @Override
    public void readXml(Element element) {
        super.readXml(element);
        this.template = (FilterTemplate) this.readEnum(element, "template", this.template);
        List children = element.getChildren("filter");
        if (!children.isEmpty()) {
            this.rules = new ArrayList();
            for (Element child : (List<Element>) children) {
                FilterRule filterRule = new FilterRule();
                filterRule.readXml(child);
                this.rules.add(filterRule);
            }
        } else {
            // With no filter children the rules stay null, so getRules later derives them from the
            // template just read.
            this.rules = null;
        }
    }

    @Override
    public void writeXml(Element element) {
        super.writeXml(element);
        // Rules that differ from the template are stored explicitly instead of the template reference
        boolean custom = this.rules != null && !this.template.getExcludes().equals(this.getRulePatterns());
        this.writeEnum(element, "template", custom ? FilterTemplate.NONE : this.template);
        if (custom || isWritingDefaults()) {
            for (FilterRule rule : this.getRules()) {
                Element child = new Element(rule.getElementName());
                rule.writeXml(child);
                element.addContent(child);
            }
        }
    }

    /**
     * Rebuilds patterns in template form: a COMPACT rule gives its bare name, any other rule gives
     * its profile type's symbol followed by the name. A list built from a template therefore maps
     * back to the same strings.
     */
    private List<String> getRulePatterns() {
        if (this.rules == null) {
            return Collections.emptyList();
        } else {
            return (List) this.rules.stream().map((rule) -> {
                return rule.getProfileType() == ProfileType.COMPACT ? rule.getName() : rule.getProfileType().getSymbol() + rule.getName();
            }).collect(Collectors.toList());
        }
    }

    @Override
    public Iterable<? extends ProfileType.Entry> getGroupEntries() {
        return this.getRules();
    }

    @Override
    public boolean equals(Object o) {
        // Compares only the rule lists, which getRules may first build from each group's template.
        if (!(o instanceof FilterGroup)) return false;
        FilterGroup other = (FilterGroup) o;
        return this.getRules().equals(other.getRules());
    }
}
