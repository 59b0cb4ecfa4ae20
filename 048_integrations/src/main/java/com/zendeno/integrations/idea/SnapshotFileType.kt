/*
 * Defines snapshot files as a user binary file type with the zendeno16 icon, a name and a
 * description.
 */
package com.zendeno.integrations.idea

import com.intellij.openapi.fileTypes.UserBinaryFileType

class SnapshotFileType : UserBinaryFileType() {
    init {
        icon = zendeno16
        name = "ZendeNo Snapshot"
        description = "ZendeNo Snapshot files"
    }
}
