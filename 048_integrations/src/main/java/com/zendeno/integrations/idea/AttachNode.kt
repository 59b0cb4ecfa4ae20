/*
 * A tool window panel whose title shows its pid as "Attach #pid".
 */
package com.zendeno.integrations.idea

class AttachNode(id: String, val pid: Int, session: LocalProfilerSession)
    : ToolWindowPanel(id, "Attach #$pid", session)
