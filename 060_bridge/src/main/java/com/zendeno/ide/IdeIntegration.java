package com.zendeno.ide;

import java.awt.Frame;
import java.io.File;

/**
 * What the profiler frontend asks of the IDE it is embedded in: where it runs, the IDE's main
 * window, and showing a source position or a snapshot in the IDE.
 */
public interface IdeIntegration
{
    boolean isLocal();

    boolean isRemote();

    Frame getParentFrame();

    void showSource(String packageName, String className, String methodName, String[] parameterTypeNames, String methodSignature);

    void openSnapshotFile(File file);
}
