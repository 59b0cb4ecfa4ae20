/*
 * Starts an external program for a frontend frame. start chooses the path. On Windows with the
 * session's native console flag set, startWithConsole writes the quoted command into a temporary
 * batch file and runs it through the bundled console executables, without a terminal window.
 * Otherwise startDirect runs the call itself, opens a TerminalFrame on the process streams,
 * registers both with the frame, and prints the working directory and call. Both paths use
 * execute, which reports failures to stderr and in a dialog and returns null, so callers must
 * handle a null process.
 */
package com.zendeno.frontend.selection;

import com.welneria.framework.platform.StringUtils;
import com.welneria.framework.platform.SystemUtil;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.session.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.swing.JOptionPane;

public class ProcessLauncher
{
  public static Process start(String[] call, String[] envp, File startupDir,
                              FrontendFrame frame)
  {
    Process process;

    // The native console is only used on Windows; elsewhere the flag is ignored and output goes to
    // the built-in terminal.
    if (frame.getSession2().isNativeConsole() && SystemUtil.isWindows())
      process = startWithConsole(call, envp, startupDir, frame);
    else
      process = startDirect(call, envp, startupDir, frame);

    return process;
  }

  /**
   * Writes the command as a single line into a batch file in the temp directory, marked for
   * deletion when the JVM exits, and returns its absolute path. The leading @ stops cmd from
   * echoing the command, so "java -jar app.jar" is written as "@ java -jar app.jar".
   */
  public static String writeBatchFile(String batch) throws IOException
  {
    File tempFile = File.createTempFile("jpr", ".bat");

    FileOutputStream os = new FileOutputStream(tempFile);
    PrintWriter w = new PrintWriter(os);
    w.print("@ ");
    w.println(batch);
    w.close();
    os.close();

    tempFile.deleteOnExit();

    return tempFile.getAbsolutePath();
  }

  private static Process startDirect(String[] call, String[] envp, File startupDir,
                                     FrontendFrame frame)
  {
    Session config = frame.getSession2();
    Process process = execute(startupDir, call, envp, frame);

    if (process == null)
      return null;

    // The terminal is created right after exec, and the frame records both the process and the
    // terminal.
    TerminalFrame console = new TerminalFrame(frame.getTitle(), process, frame,
      config.getConsoleBufferSize(), config.getConsoleSizeWidth(), config.getConsoleSizeHeight());
    frame.setProcess(process);
    frame.setSyncDialog(console);
    frame.bringToFront();

    StringBuffer output = new StringBuffer();

    // The directory is printed whenever one was given, even if it did not exist and execute
    // therefore ignored it.
    if (startupDir != null)
    {
      output.append("Working directory: ");
      output.append(startupDir.toString());
      output.append("\n");
    }

    output.append("Executed call: ");

    // Echoes the call and quotes each argument containing a space, so {"java", "-cp", "my lib"}
    // prints as java -cp "my lib" with a trailing space.
    for (int i=0; i <call.length; i++)
    {
      boolean quotes = call[i].indexOf(' ') > -1;

      if (quotes)
        output.append('\"');

      output.append(call[i]);

      if (quotes)
        output.append('\"');

      output.append(" ");
    }

    output.append("\n\n");

    console.writeOutput(output.toString());

    return process;
  }

  private static Process startWithConsole(String[] call, String[] envp, File startupDir,
                                          FrontendFrame frame)
  {
    String joinedCall = StringUtils.quoteAll(call);

    String[] execCall;

    try
    {
      // On non-9x Windows the command is consolew.exe from the bin directory, followed by the
      // console.exe path and the batch file; on 9x the batch file path alone is run.
      if (SystemUtil.isWindows() && !SystemUtil.isWindows9x())
        execCall = new String[]
                   {
                     new File(FrontendApplication.getInstance().getBinDir(),
                              "consolew.exe").toString(),
                     new File(FrontendApplication.getInstance().getBinDir(),
                              "console.exe").toString(),
                     writeBatchFile(joinedCall)
                   };
      else
        execCall = new String[] { writeBatchFile(joinedCall) };
    }
    catch (IOException e)
    {
      // A failed batch write is reported like a failed start and yields null.
      FrontendUtil.showMessage(frame.getWindowHandle(),
        "Could not execute the start command. The error message is:\n" +
        StringUtils.wrapText(e.getMessage(), 150, "\t"),
        JOptionPane.ERROR_MESSAGE);
      return null;
    }

    Process process = execute(startupDir, execCall, envp, frame);

    if (process == null)
      return null;

    // No terminal is created here and no process is registered with the frame.
    frame.bringToFront();

    return process;
  }

  private static Process execute(File startupDir, String[] call, String[] envp,
                                 FrontendFrame frame)
  {
    try
    {
      Process process;

      // A working directory that does not exist is dropped, so the process starts in the JVM's
      // current directory instead of failing.
      if (startupDir != null && startupDir.exists())
        process = Runtime.getRuntime().exec(call, envp, startupDir);
      else
        process = Runtime.getRuntime().exec(call, envp);

      return process;
    }
    catch (IOException e)
    {
      // Logs the exception, the directory and the space-separated call to stderr, then shows the
      // error message in a dialog.
      e.printStackTrace(System.err);

      if (startupDir != null)
        System.err.println("startup: " + startupDir.toString());

      for (int i=0; i<call.length; i++)
      {
        System.err.print(call[i]);
        System.err.print(" ");
      }
      System.err.println();

      FrontendUtil.showMessage(frame.getWindowHandle(),
        "The program could not be started locally. The error message is:\n" +
        StringUtils.wrapText(e.getMessage(), 150, "\t"), JOptionPane.ERROR_MESSAGE);
      return null;
    }
  }
}
