/*
 * Carries an attach-profiling request through serialization and turns it into an
 * AttachProfilingCommand, passing the inherited window, session, path and key settings on
 * unchanged.
 */
package com.zendeno.integrations.protocol;

import com.zendeno.integrations.commands.AttachProfilingCommand;
import com.zendeno.integrations.commands.Command;

import java.io.File;

public class AttachProfilingRequest extends AbstractProfilingRequest {
    
    private static final long serialVersionUID = -1722638881984622213L;

    public AttachProfilingRequest(
        boolean newWindow, String sessionName, File[] sourceAttachments, File[] classAttachments, String externalKey) {
        super(newWindow, sessionName, sourceAttachments, classAttachments, externalKey);
    }

    @Override
    public Command toCommand() {
        AttachProfilingCommand command = new AttachProfilingCommand(
            isNewWindow(), getSessionName(), getSourcePath(), getClassPath(), getExternalKey());
        // Copies this request's id onto the command as its session id, which the command's
        // constructor does not set.
        command.setSessionId(getId());
        return command;
    }
}
