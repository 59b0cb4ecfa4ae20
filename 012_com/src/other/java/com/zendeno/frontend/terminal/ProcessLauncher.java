/*
 * Starts a session's process in one of two ways. On Windows, when the session asks for a console,
 * the command goes into a temporary batch file; otherwise the process starts directly and its
 * output shows in a new ProcessTerminal. Both paths share execProcess, which reports a launch
 * failure on stderr and in a dialog and returns null, and callers then return null without further
 * setup. Only the direct path attaches the process and terminal to the ProcessWindow; the console
 * path just calls processStarted.
 */
package com.zendeno.frontend.terminal;

import com.zendeno.frontend.FrontendUtil;
import com.app.core.Grammar;
import com.app.core.PlatformInfo;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.ProcessWindow;
import com.zendeno.frontend.classpath.SessionConfig2;
import com.zendeno.frontend.sessiontypes.SessionType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.swing.JOptionPane;

public class ProcessLauncher
{
	public static Process startProcess(String[] command, String[] env, File file,
	                                   ProcessWindow window)
	{
		SessionConfig2 config = window.getSession();
		if (config.isOpenInConsole() && PlatformInfo.isWindows())
			return startViaCmd(command, env, file, window);
		else
			return startDirect(command, env, file, window);
	}
	
	/**
	 * Writes the command after "@ " so the batch file does not echo it. The file is deleted when
	 * the JVM exits, and its absolute path is returned.
	 */
	public static String writeBatchFile(String command) throws IOException
	{
		File tempFile = File.createTempFile("jpr", ".bat");
		FileOutputStream out = new FileOutputStream(tempFile);
		
		PrintWriter writer = new PrintWriter(out);
		writer.print("@ ");
		writer.println(command);
		writer.close();
		out.close();
		
		tempFile.deleteOnExit();

		return tempFile.getAbsolutePath();
	}
	
	private static Process startDirect(String[] command, String[] env, File file,
	                                   ProcessWindow window)
	{
		SessionConfig2 config = window.getSession();
		Process process = execProcess(file, command, env, window);
		if (process == null)
			return null;

		// The terminal is built before setProcess, setListener and processStarted, so the window
		// already has its listener when it is told the process started.
		ProcessTerminal terminal = new ProcessTerminal(window.getSessionName(), process, window,
		  config.getScrollbackLines(), config.getTerminalColumns(), config.getTerminalRows());
		window.setProcess(process);
		window.setListener(terminal);
		window.processStarted();
		
		// Header for the terminal: an optional working directory, then each argument, quoted if it
		// contains a space. {"java", "-cp", "a b"} gives: java -cp "a b", followed by a trailing
		// space and a blank line.
		StringBuffer buffer = new StringBuffer();
		if (file != null)
		{
			buffer.append("Working directory: ");
			buffer.append(file.toString());
			buffer.append("\n");
		}
		
		buffer.append("Executed call: ");
		for (String s : command)
		{
			boolean needsQuotes = s.indexOf(' ') > -1;
			if (needsQuotes)
				buffer.append('"');
			buffer.append(s);
			if (needsQuotes)
				buffer.append('"');
			buffer.append(" ");
		}
		
		buffer.append("\n\n");
		terminal.appendOutput(buffer.toString());
		
		if (config.getSessionType() == SessionType.WEBSTART)
			printWebStartNotice(terminal);
		
		return process;
	}
	
	private static void printWebStartNotice(ProcessTerminal terminal)
	{
		String text = "This terminal will not contain any standard output from the Web Start\n" +
		              "application. To view output, turn on the Java console in Java Web Start.\n\n" +
		              "In case you get an error, please make sure that you have selected a JVM\n" +
		              "for profiling with the same version number as the one used by Web Start.";

		terminal.appendOutput(text);
	}
	
	/**
	 * Joins the arguments into one command line for the batch file. With the console launcher the
	 * process runs consolew.exe from the platform directory, with console.exe and the batch path
	 * as arguments; otherwise it runs the batch file alone. A batch write failure shows a dialog
	 * with the message wrapped at 150 columns.
	 */
	private static Process startViaCmd(String[] command, String[] env, File workDir, ProcessWindow window)
	{
		String string = Grammar.joinCommandLine(command);
		String[] commandLine;
		try
		{
			if (PlatformInfo.hasConsoleLauncher())
				commandLine = new String[]
				 {new File(FrontendApplication.getInstance().getDefaultPlatformDir(),
				  	"consolew.exe").toString(),
				  new File(FrontendApplication.getInstance().getDefaultPlatformDir(),
				  	"console.exe").toString(),
				  writeBatchFile(string)};
			else
				commandLine = new String[] {writeBatchFile(string)};
		}
		catch (IOException exc)
		{
			FrontendUtil.showMessage(window.getFrame(),
			  "Could not execute the start command. The error message is:\n" +
			    Grammar.wrapText(exc.getMessage(), 150, "\t"), JOptionPane.ERROR_MESSAGE);
			return null;
		}

		Process process = execProcess(workDir, commandLine, env, window);
		if (process == null)
			return null;

		window.processStarted();
		return process;
	}
	
	/**
	 * The working directory is used only if it exists; otherwise the child inherits the current
	 * one. On failure the stack trace, the directory and the command are printed to stderr before
	 * the dialog is shown.
	 */
	private static Process execProcess(File file, String[] command, String[] env,
	                                   ProcessWindow window)
	{
		try
		{
			if (file != null && file.exists())
				return Runtime.getRuntime().exec(command, env, file);
			else
				return Runtime.getRuntime().exec(command, env);
		}
		catch (IOException exc)
		{
			exc.printStackTrace(System.err);
			if (file != null)
				System.err.println("startup: " + file.toString());

			for (String s : command)
			{
				System.err.print(s);
				System.err.print(" ");
			}
			System.err.println();
			FrontendUtil.showMessage(window.getFrame(),
			  "The program could not be started locally. The error message is:\n" +
			    Grammar.wrapText(exc.getMessage(), 150, "\t"), JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}
}
