/*
 * Command naming a snapshot file and two option flags for a session; the placeholder uses
 * File(".").
 */
package com.zendeno.integrations.commands

import java.io.File

@Serialize
class CreateHprofSessionCommand(sessionId: String, @Serialize val snapshotFile: File,
        @Serialize val customizeHeapAnalysisOptions: Boolean,
        @Serialize val deobfuscate: Boolean) : Command(sessionId) {
    private constructor() : this("", File("."), false, false)
}
