/*
 * Extends AgentResult, which holds the process id and attach time, with the container id, attach
 * configuration and result handler of an attach into a Docker container.
 */
package com.zendeno.frontend.docker;

import com.zendeno.attach.Attachable;
import com.zendeno.attach.jfr.AgentResult;

public class DockerAttachment extends AgentResult {
    final String containerId;
    final Attachable attachConfig;
    final RemoteAttach resultHandler;

    public DockerAttachment(int pid, long attachTime, String containerId, Attachable attachConfig, RemoteAttach resultHandler) {
        super(pid, attachTime);
        this.containerId = containerId;
        this.attachConfig = attachConfig;
        this.resultHandler = resultHandler;
    }
}
