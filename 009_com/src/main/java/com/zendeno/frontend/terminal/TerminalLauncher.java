package com.zendeno.frontend.terminal;

import com.welneria.remote.ssh.terminal.TerminalProcess;
import com.zendeno.agent.util.AgentUtils;
import com.zendeno.frontend.ssh.path.SshPathFinder;

import java.util.List;

public class TerminalLauncher
{
    public static void start()
    {
        // An explicit zendeno.sshPath wins; on macOS the default is a PATH built from the
        // collected directories, elsewhere null leaves PATH unchanged.
        String sshExecutable = System.getProperty("zendeno.sshPath", AgentUtils.isMacOs() ? SshPathFinder.toPathString(SshPathFinder.collectDirectories(List.of())) : null);
        // Setting zendeno.noTerminalProcess selects plain pipes instead of the pseudo-terminal.
        if (Boolean.getBoolean("zendeno.noTerminalProcess"))
        {
            TerminalProcess.Registry.register(ProcessTerminal::new, sshExecutable);
        }
        else
        {
            TerminalProcess.Registry.register(PtyTerminal::new, sshExecutable);
        }
    }
}
