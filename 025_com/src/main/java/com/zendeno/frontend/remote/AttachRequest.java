/*
 * Holds one attach request: the remote file name, the AttachableVm to attach to and the session
 * settings, on top of the id and JVM id kept by AgentResult.
 */
package com.zendeno.frontend.remote;

import com.zendeno.attach.AttachableVm;
import com.zendeno.attach.jfr.AgentResult;

public class AttachRequest extends AgentResult {

    final String remoteFileName;

    final AttachableVm attachable;
    final AbstractAttachSession settings;

    public AttachRequest(int id, long jvmId, String name, AttachableVm agent, AbstractAttachSession settings) {
        super(id, jvmId);

        this.remoteFileName = name;
        this.attachable = agent;
        this.settings = settings;
    }
}
