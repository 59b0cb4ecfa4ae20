/*
 * Runnable queued by the TerminalFrame constructor to start the stdout and stderr reader threads.
 */
package com.zendeno.frontend.selection;

class StreamStarter implements Runnable
{
  final TerminalFrame
    frame;

  StreamStarter(TerminalFrame frame)
  {
    this.frame = frame;
  }

  @Override
  public void run()
  {
    frame.stdoutReader.start();
    frame.stderrReader.start();
  }
}
