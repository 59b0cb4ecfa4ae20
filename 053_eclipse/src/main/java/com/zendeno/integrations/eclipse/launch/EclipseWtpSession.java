/*
 * Provides a profiling session for an Eclipse WTP setup that builds a remote profiling command.
 * The session starts with an empty navigator project set and fixes one port number at
 * construction. Every command it creates reuses that port.
 */
package com.zendeno.integrations.eclipse.launch;

import com.zendeno.integrations.commands.AbstractProfilingCommand;
import com.zendeno.integrations.commands.RemoteProfilingCommand;
import com.zendeno.integrations.protocol.Connector;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;

public class EclipseWtpSession extends ProfilingSession {

    private int sessionId2;

    public EclipseWtpSession() {
        setProjectSet(new SourceNavigator(new IJavaProject[0]));
        // A free local port, picked once: the agent of the server listens on it and the command
        // tells ZendeNo to connect there.
        sessionId2 = Connector.findUnusedPort();
    }

    @Override
    protected AbstractProfilingCommand createCommand(boolean remote) {
        // The first workspace Java project's handle identifier replaces the "eclipse_wtp" default
        // when one exists. A JavaModelException or an empty workspace leaves the default in place.
        IJavaModel javaModel = JavaCore.create(ResourcesPlugin.getWorkspace().getRoot());
        String lookupClassPath = "eclipse_wtp";
        String identity = "Eclipse WTP Session";
        try {
            IJavaProject[] javaProjects = javaModel.getJavaProjects();
            if (javaProjects != null && javaProjects.length > 0) {
                lookupClassPath = javaProjects[0].getHandleIdentifier();
            }
        } catch (JavaModelException e) {
            // ignore
        }
        // The port chosen in the constructor is passed on every call, so repeated commands from
        // one session target the same port.
        return new RemoteProfilingCommand(remote, identity, null, null, lookupClassPath, null, sessionId2);
    }

    public int getSessionId2() {
        return sessionId2;
    }

}
