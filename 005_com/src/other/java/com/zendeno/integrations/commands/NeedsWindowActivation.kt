package com.zendeno.integrations.commands

/**
 * Marker for commands that need the window to be activated.
 */
interface NeedsWindowActivation
