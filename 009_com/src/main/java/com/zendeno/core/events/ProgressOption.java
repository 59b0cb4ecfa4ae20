package com.zendeno.core.events;

/**
 * What the user may do about a step of the heap dump analysis while it runs: nothing, switch it
 * off as an analysis option, interrupt it interactively, or change it in the general settings.
 */
public enum ProgressOption {
    NONE,
    OPTION,
    INTERACTIVE,
    GENERAL_SETTING
}
