/*
 * Abstracts the host link a deployer works through. It executes and streams RemoteCommands,
 * reports the platform and whether it is connected and root, installs agent files through an
 * ExecTarget, and tells whether platform probing is supported.
 */
package com.zendeno.frontend.remote;

import com.welneria.exec.remote.api.result.CommandResult;
import com.zendeno.platform.HostPlatform;
import com.zendeno.frontend.remote.RemoteUtil.PlatformInfo;
import com.zendeno.frontend.remote.RemoteUtil.ProgressListener;
import com.zendeno.frontend.exec.RemoteCommand;
import com.zendeno.frontend.exec.RemoteCommand.ExecTarget;

import java.awt.Window;

public interface RemoteConnection {

    CommandResult execute(RemoteCommand command) throws Exception;

    SshSession openStream(RemoteCommand command, boolean withStderr) throws Exception;

    HostPlatform getPlatform(boolean needsContainerPath);

    boolean isConnected();

    CommandResult installAgent(Window parent, ProgressListener progressListener, PlatformInfo platformInfo,
                   ExecTarget target, String agentPath) throws Exception;

    boolean isRoot();

    boolean supportsProbe();
}
