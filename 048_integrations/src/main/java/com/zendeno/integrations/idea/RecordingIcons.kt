/*
 * Maps each recording type to an icon; because the when is exhaustive, a new enum constant fails
 * to compile until it gets an icon.
 */
package com.zendeno.integrations.idea

import com.zendeno.integrations.commands.RecordingType
import javax.swing.Icon

fun getIcon(recordingType: RecordingType): Icon = selectIcon(recordingType)

private fun selectIcon(recordingType: RecordingType): Icon {
    return when (recordingType) {
        RecordingType.CPU -> cpu16
        RecordingType.MEMORY -> memory16
    }
}
