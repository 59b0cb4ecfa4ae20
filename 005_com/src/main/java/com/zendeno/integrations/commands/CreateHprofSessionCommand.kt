/*
 * A session command naming a snapshot file plus two option flags; the no-arg constructor fills in
 * an empty id, the current directory and false.
 */
package com.zendeno.integrations.commands

import java.io.File

@Serialize
class CreateHprofSessionCommand(
    sessionId: String,
    @Serialize val snapshotFile: File,
    @Serialize val customizeHeapAnalysisOptions: Boolean,
    @Serialize val deobfuscate: Boolean
) : Command(sessionId)
{
    @Suppress("unused")
    private constructor(): this("", File("."), false, false)
}
