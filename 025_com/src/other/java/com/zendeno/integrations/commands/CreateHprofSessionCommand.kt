/*
 * A command that opens a session from a heap snapshot file, with two boolean analysis options.
 */
package com.zendeno.integrations.commands

import java.io.File

@Serialize
class CreateHprofSessionCommand(
        sessionId: String,
        @Serialize val snapshotFile: File,
        @Serialize val customizeHeapAnalysisOptions: Boolean,
        @Serialize val deobfuscate: Boolean
): Command(sessionId) {

    /**
     * The placeholder uses the current directory as the snapshot file and turns both options off.
     */
    @Suppress("UNUSED")
    private constructor(): this("", File("."), false, false)

}
