/*
 * Lets Java callers run a profiling command on a profiler connection and wait for its Boolean
 * result.
 */
@file:JvmName("ProfilingSupport")

package com.zendeno.integrations.util

import com.zendeno.integrations.commands.AbstractProfilingCommand
import com.zendeno.integrations.ide.ProfilerConnection
import kotlinx.coroutines.runBlocking

/**
 * Blocks the calling thread until executeCommand returns; the fallback defaults to false.
 */
fun checkCommandAllowed(
    connection: ProfilerConnection,
    command: AbstractProfilingCommand,
    listCapabilitiesFallback: () -> Boolean = { false }
): Boolean = runBlocking { connection.executeCommand(command, listCapabilitiesFallback) }
