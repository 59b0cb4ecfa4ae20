package com.zendeno.frontend.remote;

/**
 * A container or pod that an agent can be deployed into, as it is listed for the user to choose.
 */
public interface Target {

    /**
     * The plain name shown for the target.
     */
    String getDisplayName();

    /**
     * The name with details in the styled-label markup of the list cells.
     */
    String getStyledLabel();

    /**
     * The name used in window titles once the target is chosen.
     */
    String getTitle();
}
