/*
 * Holds an ordered list of filter rules, either plain filters or groups, and saves it to and loads
 * it from JDOM elements, one child element per rule. Classification delegates to
 * FilterType.classify with the whole rule list, the default pattern matchers and false. Both
 * isExcluded methods treat any result other than PROFILED as excluded.
 */
package com.zendeno.filter;

import com.zendeno.agent.util.PatternMatchers;
import com.zendeno.config.NullErrorStream;
import com.zendeno.core.filter.FilterContext;
import com.zendeno.core.filter.FilterType;
import com.zendeno.core.filter.NodeInfo;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

/**
 * 筛选列表
 *
 * <pre>
 * 筛选规则的集合, 如包含/排除列表
 * </pre>
 */
public class FilterList extends NullErrorStream {
    /**
     * 筛选规则列表
     */
    private List<McpLog> rules = new ArrayList<>();

    /**
     * 获得筛选规则列表
     */
    public List<McpLog> getRules() {
        return rules;
    }

    /**
     * 设置筛选规则列表
     */
    public void setRules(List<McpLog> rules) {
        this.rules = rules;
    }

    @Override
    public void writeTo(Element element) {
        // Writes the superclass data first. Each rule then becomes a child element, named by its
        // getElementName, in list order.
        super.writeTo(element);

        for (McpLog rule : rules) {
            Element rulesData = new Element(rule.getElementName());
            rule.writeTo( rulesData );
            element.addContent( rulesData );
        }
    }

    @Override
    public void readFrom(Element element) {
        super.readFrom(element);

        // Clearing first makes reading replace the rules rather than add to them. Only children
        // named "filter" or "group" become rules, and any other child is skipped.
        rules.clear();
        for (Element ruleData : element.getChildren()) {
            final McpLog rule;
            switch (ruleData.getName()) {
                case "filter": {
                    rule = new McpLog();
                    break;
                }

                case "group": {
                    rule = new FilterGroup();
                    break;
                }

                default: {
                    continue;
                }
            }

            rule.readFrom(ruleData);

            // A group read with no filters is dropped, so writing and then reading back a list
            // that contains an empty group loses that group.
            if( rule instanceof FilterGroup ) {
                FilterGroup group = (FilterGroup) rule;

                if( group.getFilters().isEmpty() ) {
                    // 跳过空的规则组
                    continue;
                }
            }

            rules.add(rule);
        }
    }

    @Override
    protected boolean isEmpty() {
        return rules.isEmpty();
    }

    /**
     * 按节点的类名应用筛选规则，结果不是PROFILED时返回true
     */
    public boolean isExcludedByHandle(NodeInfo actionHandle, FilterContext sessionParameterProvider) {
        // Classifies by the class name of the node's method. A class found COMPACT or IGNORED
        // therefore counts as excluded.
        FilterType type = classify(actionHandle.getMethod().getClassName(),
                sessionParameterProvider );
        return type != FilterType.PROFILED;
    }

    /**
     * 判断给定名称的筛选结果是否不是PROFILED
     */
    public boolean isExcludedByName(String sessionName,
                                    FilterContext sessionParameterProvider) {
        FilterType type = classify( sessionName, sessionParameterProvider);
        return type != FilterType.PROFILED;
    }

    /**
     * 给出名称的筛选类型
     */
    public FilterType classify(String wildcardFilter, FilterContext sessionParameterProvider) {
        return FilterType.classify(getRules(),
                wildcardFilter,
                sessionParameterProvider,
                PatternMatchers.DEFAULT ,
                false);
    }
}
