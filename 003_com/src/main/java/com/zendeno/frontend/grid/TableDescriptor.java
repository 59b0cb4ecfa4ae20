package com.zendeno.frontend.grid;

import com.zendeno.config.AgentConfig;

/**
 * Describes a table with its label, tooltip, description and the agent configuration that supplies
 * its data.
 */
public interface TableDescriptor {

    /**
     * Returns a descriptive label.
     * @return a descriptive label
     */
    String getLabel();

    /**
     * Returns a descriptive tooltip.
     * @return a descriptive tooltip
     */
    String getTooltip();

    /**
     * Returns a description.
     * @return a description
     */
    String getDescription();

    /**
     * Returns the data source for the component.
     * @return the data source for the component
     */
    AgentConfig getDataSource();
}
