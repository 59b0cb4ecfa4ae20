/*
 * Command with no fields of its own and an empty session id.
 */
package com.zendeno.integrations.commands

@Serialize
class ShutdownCommand : Command("")
