/*
 * Daemon thread that about once a second polls each tracked Process while holding the probe's
 * lock. For each process that has exited, it records a close event carrying the exit code and
 * removes the process from the set. While the probe is not recording, it empties the set instead,
 * so those processes are no longer polled.
 */
package com.zendeno.agent.probe.hooks;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class ProcessExitChecker extends Thread {

  final ProcessProbe probe;

  Set processes = new HashSet();

  ProcessExitChecker(ProcessProbe probe) {
    super("_zendeno_process_exit_checker");
    this.probe = probe;
    this.setDaemon(true);
  }

  @Override
  @SuppressWarnings({ "rawtypes", "unchecked" })
  public void run() {
    while (true) {
      try {
        sleep(1000);
      } catch (InterruptedException ex) {
        ex.printStackTrace();
      }

      synchronized (probe.lock) {
        if (probe.contextImpl.isRecording()) {
          Iterator i = processes.iterator();

          while (i.hasNext()) {
            Process process = (Process) i.next();
            try {
              // exitValue throws while the process is still running, so only processes that have
              // exited reach the record and remove calls.
              probe.recordTimedEvent(process, process.exitValue(), probe.contextImpl, true);

              i.remove();
            } catch (Throwable e) {
              // not terminated yet
            }
          }
        } else {
          processes.clear();
        }
      }
    }
  }
}
