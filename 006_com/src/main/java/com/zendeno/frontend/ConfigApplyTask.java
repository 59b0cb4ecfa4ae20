/*
 * Applies a configuration file on a background thread, either by copying it as config.xml into a
 * target directory or by running a configured command with the file's path filled in, depending on
 * the sync mode. Results go back through one-element arrays shared with the caller: success[0] is
 * set when the apply succeeds and errors[0] receives any exception thrown. notifyDone runs on both
 * the normal and the exception path, so the progress dialog in windows[0] gets hidden either way.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.ProgressDialog;
import com.welneria.framework.io.FileUtils;
import com.zendeno.a.option.SyncMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;

class ConfigApplyTask implements Runnable {
  final SyncMode mode;
  final FrontendFrame owner;
  final Exception[] errors;
  final File file;
  final boolean[] success;
  final ProgressDialog[] windows;

  ConfigApplyTask(final FrontendFrame owner, SyncMode mode, Exception[] errors, File file, boolean[] success, ProgressDialog[] windows) {
    this.owner = owner;
    this.mode = mode;
    this.errors = errors;
    this.file = file;
    this.success = success;
    this.windows = windows;
  }

  @Override
  public void run() {
    try {
      // A mode other than COPY or COMMAND does nothing but still hides the dialog, leaving
      // success[0] unchanged.
      if (mode==SyncMode.COPY){
        copyConfig();
      }else if (mode==SyncMode.COMMAND){
        runCommand();
      }
      notifyDone();
    }
    catch (Exception e) {
      errors[0] = e;
      notifyDone();
    }
  }

  private void copyConfig() throws IOException {
    FileUtils.copyFile(file, new File(owner.session.getConfigSyncCopyTarget(), "config.xml"));
    success[0] = true;
  }

  private void runCommand() throws IOException, InterruptedException {
    // Every $CONFIG in the command becomes the file path in double quotes; quoteReplacement keeps
    // backslashes or dollar signs in the path from being read as regex group references.
    String command = owner.session.getConfigSyncCommand().replaceAll("\\$CONFIG", "\""+Matcher.quoteReplacement(file.getPath())+"\"");

    Process process = Runtime.getRuntime().exec(command);
    if (process.waitFor()==0){
      success[0] = true;
      return;
    }

    // A nonzero exit code becomes a RuntimeException whose message is the process's standard
    // error, line by line; run() stores it in errors[0].
    StringBuilder builder = new StringBuilder();
    try {
      BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
      String line;
      while ((line=reader.readLine())!=null){
        builder.append(line);
        builder.append('\n');
      }
    } catch (IOException ingore){}

    throw new RuntimeException(builder.toString());
  }

  private void notifyDone() {
    FrontendUtil.invokeSafely(new HideWindowTask(this));
  }
}
