/*
 * Thread that copies one process stream into the terminal. It reads up to 512 bytes at a time,
 * decodes them with the platform default charset and hands the text to TerminalFrame.writeOutput.
 * It stops at end of stream, after shutdown, or once the frame has flagged a stream error.
 */
package com.zendeno.frontend.selection;

import java.io.IOException;
import java.io.InputStream;

class StreamReaderThread extends Thread
{
  private boolean
    stopped;
  private InputStream
    stream;
  final TerminalFrame
    frame;
    
  public StreamReaderThread(TerminalFrame frame, InputStream stream)
  {
    super("console_update");
    this.frame = frame;

    this.stream = stream;
  }

  @Override
  public void run()
  {
    byte[] buffer = new byte[512];

    while (!stopped)
    {
      if (frame.streamFailed)
        return;

      try
      {
        int length = stream.read(buffer);

        // A zero-length read just loops again.
        if (length > 0)
        {
          String text = new String(buffer, 0, length);
          frame.writeOutput(text);
        }
        else if (length == -1)
        {
          shutdown();
        }
      }
      catch (IOException e)
      {
        // onStreamError sets streamFailed and shuts both readers down, so this loop ends on its
        // next check.
        frame.onStreamError();
      }
    }
  }

  public synchronized void shutdown()
  {
    stopped = true;
  }
}
