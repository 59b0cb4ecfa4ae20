/*
 * Runs a session's start and stop commands as external processes. start splits the start command
 * into tokens and hands them to ProcessLauncher, using the executable's directory as the working
 * directory. stop runs the stop command under a wait dialog; the stopping flag, cleared by each
 * start, turns repeated stop calls into no-ops until the next start.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.WaitDialogs;
import com.welneria.framework.platform.StringUtils;
import com.welneria.framework.platform.SystemUtil;
import com.zendeno.frontend.selection.ProcessLauncher;
import com.zendeno.session.Session;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommandLauncher {
	/**
	 * Captures a leading double-quoted executable path, e.g. "\"/opt/app/run\" -x" yields
	 * /opt/app/run.
	 */
	private static final Pattern COMMAND_PATTERN = Pattern.compile("^\"([^\"]+)\"");
	private FrontendFrame frame;
	private boolean stopping;

	public CommandLauncher(FrontendFrame frame) {
		stopping = false;
		this.frame = frame;
	}

	public Process start(Session session2) {
		stopping = false;
		String s = session2.getStartCommand();
		File file = resolveWorkingDir(s);
		java.util.List list = new ArrayList();
		StringUtils.tokenizeInto(list, s);
		String as[] = (String[]) list.toArray(new String[list.size()]);
		return ProcessLauncher.start(as, null, file, frame);
	}

	public void stop() {
		if (stopping) {
			return;
		} else {
			stopping = true;
			Callable callable = new StopCommandTask(this);
			WaitDialogs.runWaitingQuietly(callable,
					"Executing stop command ...", frame.getWindowHandle());
			return;
		}
	}

	final void runStopCommand() {
		String s = frame.getSession2().getStopCommand();
		File file = resolveWorkingDir(s);
		try {
			String as[];
			// Pauses 300 ms before the stop command; an interrupt here or during waitFor goes to
			// the empty catch and simply returns.
			Thread.sleep(300L);
			// On Windows the whole command goes into a batch file that is the single argument;
			// elsewhere /bin/sh gets the tokens, so "stop.sh -f" becomes /bin/sh stop.sh -f.
			if (SystemUtil.isWindows()) {
				as = (new String[] { ProcessLauncher.writeBatchFile(s) });
			} else {
				java.util.List list = new ArrayList();
				list.add("/bin/sh");
				StringUtils.tokenizeInto(list, s);
				as = (String[]) list.toArray(new String[list.size()]);
			}
			Process process;
			// The derived directory is used only if it exists; otherwise the process inherits this
			// JVM's working directory.
			if (file == null || !file.exists()) {
				process = Runtime.getRuntime().exec(as);
			} else {
				process = Runtime.getRuntime().exec(as, null, file);
			}
			process.waitFor();
		} catch (IOException ioexception) {
			FrontendUtil.showMessage(frame.getWindowHandle(),
					"Could not execute the stop command. The error message is:\n"
							+ StringUtils.wrapText(ioexception.getMessage(),
									150, "\t"), 0);
		} catch (InterruptedException interruptedexception) {
		}
	}

	// Directory of the executable, taken from a quoted or the first space-separated token
	private File resolveWorkingDir(String s) {
		String s1 = s.trim();
		Matcher matcher = COMMAND_PATTERN.matcher(s1);
		String s2;
		if (matcher.find())
			s2 = matcher.group(1);
		else if (s1.indexOf(' ') > -1)
			s2 = s1.substring(0, s1.indexOf(' '));
		else
			s2 = s1;
		// Splits on the platform separator, so on Unix "bin/start.sh arg" gives directory bin and
		// a bare "start" gives null.
		int i = s2.lastIndexOf(File.separatorChar);
		File file;
		if (i > -1)
			file = new File(s2.substring(0, i));
		else
			file = null;
		return file;
	}
}
