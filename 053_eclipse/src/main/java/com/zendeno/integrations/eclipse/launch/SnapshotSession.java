/*
 * Provides a profiling session that loads a saved snapshot: it starts with an empty project set,
 * and each command wraps the same file with the requested remote flag.
 */
package com.zendeno.integrations.eclipse.launch;

import com.zendeno.integrations.commands.AbstractProfilingCommand;
import com.zendeno.integrations.commands.LoadSnapshotCommand;

import java.io.File;

import org.eclipse.jdt.core.IJavaProject;

public class SnapshotSession extends ProfilingSession {

    private File snapshotFile;

    public SnapshotSession(File snapshotFile) {
        this.snapshotFile = snapshotFile;
        setProjectSet(new SourceNavigator(new IJavaProject[0]));
    }

    @Override
    protected AbstractProfilingCommand createCommand(boolean remote) {
        return new LoadSnapshotCommand(snapshotFile, remote);
    }

}
