/*
 * Extends a filter entry with an ordered list of child entries, written as nested elements under
 * the group's element. readXml reads the group's own type and name through the parent class, then
 * replaces the children with one new FilterConfig for each child tagged filter. Other child tags,
 * including group, are not read.
 */
package com.zendeno.filter;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Model for a filter group. It contains nested filters.
 */

public class FilterGroup extends FilterConfig {
    public static final String TAG = "group";

    private List<FilterConfig> children;

    public FilterGroup() {
        children = new ArrayList<FilterConfig>();
    }

    @Override
    public String getTagName() {
        return TAG;
    }

    public List<FilterConfig> getChildren() {
        return children;
    }

    public void setChildren(List<FilterConfig> children) {
        this.children = children;
    }

    @Override
    public void readXml(Element element) {
        super.readXml(element);
        children.clear();
        for (Object filterElementObj : element.getChildren(FilterConfig.TAG)) {
            Element filterElement = (Element) filterElementObj;
            FilterConfig filter = new FilterConfig();
            filter.readXml(filterElement);
            children.add(filter);
        }
    }

    @Override
    public void writeXml(Element element) {
        super.writeXml(element);
        // Each child names its element through getTagName, so a FilterGroup child would be written
        // under the group tag.
        for (FilterConfig child : children) {
            Element childElement = new Element(child.getTagName());
            child.writeXml(childElement);
            element.addContent(childElement);
        }
    }

}
