/*
 * Starts and stops a session's process using its configured commands. The working directory is
 * taken from the directory part of the command's executable path. Stopping runs the stop command
 * once, behind a busy dialog, and further stop calls do nothing until the next start clears the
 * stopping flag.
 */
package com.zendeno.frontend;

import com.zendeno.frontend.process.ProcessStarter;
import com.zendeno.model.FilterSettings;
import com.sylanex.base.util.Flags;
import com.sylanex.base.util.TextUtil;
import com.sylanex.widgets.BusyDialogRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

public class ProcessLauncher {

	private static final Pattern QUOTED_PATH_PATTERN = Pattern.compile("^\"([^\"]+)\"");

	private MainWindow owner;
	/**
	 * Guards stop against repeated calls; startProcess resets it.
	 */
	private boolean stopping=false;

	public ProcessLauncher(MainWindow owner) {
		this.owner = owner;
	}

	public Process startProcess(FilterSettings filterSettings) {
		stopping=false;
		String startCommand = filterSettings.getStartCommand();
		File dir = extractWorkingDir(startCommand);
		List<String> args = new ArrayList<String>();
		TextUtil.splitCommandLine(args, startCommand);
		return ProcessStarter.startProcess(args.toArray(new String[args.size()]), null, dir, owner);
	}

	public void stop() {
		if (stopping) {
			return;
		}
		stopping = true;
		BusyDialogRunner.runWithWaitQuietly(new Callable<Object>() {
			@Override
			public Object call() {
				runStopCommand();
				return null;
			}
		}, "Executing stop command ...", owner.getWindow());
	}

	private void runStopCommand() {
		String stopCommand = owner.getSession().getStopCommand();
		File dir = extractWorkingDir(stopCommand);
		try {
			// The stop command runs only after a 300 ms pause.
			Thread.sleep(300);
			String[] args;
			// On Windows the whole command is prepared as a single string. Elsewhere it is split
			// into words after "/bin/sh", so its first word is run by the shell.
			if (Flags.isWindows()) {
				args = new String[1];
				args[0] = ProcessStarter.prepareWindowsCommand(stopCommand);
			}
			else {
				List<String> list=new ArrayList<String>();
				list.add("/bin/sh");
				TextUtil.splitCommandLine(list, stopCommand);
				args = list.toArray(new String[list.size()]);
			}
			Process process;
			// A missing or non-existent directory falls back to the current working directory.
			if (dir == null || !dir.exists()) {
				process = Runtime.getRuntime().exec(args);
			}
			else {
				process = Runtime.getRuntime().exec(args, null, dir);
			}
			// Waits for the stop command to finish. An IOException shows its message word-wrapped
			// at 150 characters; an interruption is ignored.
			process.waitFor();
		} catch (IOException e) {
			GuiHelper.showMessage(owner.getWindow(), "Could not execute the stop command. The error message is:\n"+
					TextUtil.wordWrap(e.getMessage(), 150, "\t"), JOptionPane.ERROR_MESSAGE);
		} catch (InterruptedException e) {
			// do nothing
		}
	}

	private File extractWorkingDir(String startCommand) {
		// The executable is the leading double-quoted part, or the text before the first space,
		// and is cut at the last platform separator. Example: "\"/opt/my app/run.sh\" -x" gives
		// "/opt/my app", and "/opt/app/start.sh" gives "/opt/app". "start.sh" has no separator, so
		// null is returned.
		String trimmed=startCommand.trim();
		String workDir;
		Matcher matcher=QUOTED_PATH_PATTERN.matcher(trimmed);
		if (matcher.find()) {
			workDir = matcher.group(1);
		}
		else
		{
			if (trimmed.indexOf(' ')>-1) {
				workDir = trimmed.substring(0, trimmed.indexOf(' '));
			}
			else {
				workDir = trimmed;
			}
		}
		int separatorIndex = workDir.lastIndexOf(File.separatorChar);
		File dir;
		if (separatorIndex>-1) {
			dir=new File(workDir.substring(0, separatorIndex));
		}
		else {
			dir=null;
		}
		return dir;
	}
}
