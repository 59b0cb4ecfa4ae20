/*
 * Toggle action for one probe: createCommand turns the panel's session name, the probe name and
 * the requested state into a SetProbeRecordingCommand.
 */
package com.zendeno.integrations.idea

import com.zendeno.integrations.commands.ProbeDescriptor
import com.zendeno.integrations.commands.SetProbeRecordingCommand

class ProbeRecordingAction(val probeDescriptor: ProbeDescriptor)
    : SessionToggleAction(probeDescriptor.description) {

    override fun createCommand(frontendPanel: FrontendPanel, recording: Boolean): SetProbeRecordingCommand {
        return SetProbeRecordingCommand(frontendPanel.session.sessionName,
            probeDescriptor.probeName, recording)
    }
}
