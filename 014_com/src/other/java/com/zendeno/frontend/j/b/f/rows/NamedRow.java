/*
 * Group row labelled by a method name, with its own counter that is independent of the number of
 * children. Its filter selects records by that name.
 */
package com.zendeno.frontend.j.b.f.rows;

import com.zendeno.frontend.calltree.NodeIcons;
import com.zendeno.frontend.j.b.f.filter.MethodNameFilter;
import com.zendeno.frontend.j.b.f.filter.RecordFilter;

import javax.swing.Icon;

public class NamedRow extends GroupRow implements HasCount {
    private String name;
    private int count;

    public NamedRow(String name, Long id) {
        super(id);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public int getCount() {
        return count;
    }

    public void increment() {
        // The counter is raised only here, so column 1 shows the number of increments rather than
        // getChildrenCount().
        ++count;
    }

    @Override
    public String getLabel() {
        return name;
    }

    @Override
    public Icon getIcon() {
        // Named groups always show the package icon.
        return NodeIcons.packageIcon;
    }

    @Override
    public RecordFilter createFilter() {
        return new MethodNameFilter(name);
    }
}
