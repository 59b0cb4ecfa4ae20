package com.zendeno.frontend.tree.legend;

import java.util.ArrayList;
import java.util.List;

/**
 * The legend of a tree view: its groups in the order they were added.
 */
public class Legend {

    private final List<LegendBuilder> builders = new ArrayList<>();

    public Legend add(LegendBuilder builder) {
        builders.add(builder);
        return this;
    }

    public List<LegendBuilder> getBuilders() {
        return builders;
    }
}
