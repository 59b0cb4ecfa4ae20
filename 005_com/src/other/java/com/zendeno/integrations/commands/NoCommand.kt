package com.zendeno.integrations.commands

/**
 * No-op command.
 */
private class NoCommand : Command(null)
