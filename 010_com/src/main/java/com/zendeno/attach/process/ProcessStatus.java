/*
 * Reads a Linux process's /proc/<pid>/status file and extracts either its user and group IDs or
 * its innermost namespace PID. readAccessIds and getNsPid both load the file through readLines,
 * split each line at the colon and pick out the key they need. parseUidOrGid selects one column
 * from the tab-separated Uid and Gid values. No state is shared between calls, so the public
 * methods can be used in any order.
 */
package com.zendeno.attach.process;

import com.zendeno.agent.AgentEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads information from the <tt>proc</tt> file system.
 */
public class ProcessStatus {
  /**
   * Holds the IDs read by readAccessIds. groupIds keeps insertion order, so the ID from the Gid
   * line comes first, followed by the supplementary groups.
   */
  public static class ProcessAccessIds {
    public final int uid;
    public final Set<Integer> groupIds;
    public final int effectiveUid;
    public final int effectiveGid;

    public ProcessAccessIds(int uid, int effectiveUid, int effectiveGid, Set<Integer> groupIds) {
      this.uid = uid;
      this.effectiveUid = effectiveUid;
      this.effectiveGid = effectiveGid;
      this.groupIds = groupIds;
    }

    @Override
    public String toString() {
      return "ProcessAccessIds{" +
          "uid=" + uid +
          ", groupIds=" + groupIds +
          '}';
    }
  }

  /**
   * Throws IOException off Linux, when no Uid line is present or when any number fails to parse,
   * and FileNotFoundException when the process has no status file; effectiveUid and effectiveGid
   * stay -1 if their lines are missing.
   */
  public static ProcessAccessIds readAccessIds(int pid) throws IOException {
    if (!AgentEnvironment.isLinux()) {
      throw new IOException("proc status only available on Linux");
    }
    File statusFile = new File("/proc/" + pid + "/status");
    if (!statusFile.exists()) {
      throw new FileNotFoundException("proc file not found: " + statusFile.getAbsolutePath());
    }

    try {
      int uid = -1;
      int euid = -1;
      int egid = -1;
      Set<Integer> groups = new LinkedHashSet<Integer>();
      for (String line : readLines(statusFile, StandardCharsets.UTF_8)) {
        // Lines with no colon or with more than one give other than two parts and are skipped.
        String[] parts = line.split(":");
        if (parts.length == 2) {
          String key = parts[0].trim();
          String values = parts[1].trim();
          if (key.equals("Uid")) {
            // For Uid:\t1000\t1001\t1000\t1002 the uid field gets 1002 from the fourth column and
            // euid gets 1001 from the second.
            uid = parseUidOrGid(values, true);
            euid = parseUidOrGid(values, false);
          } else if (key.equals("Gid")) {
            int fsGid = parseUidOrGid(values, true);
            // Adding this ID first puts it ahead of the Groups entries, and a repeat of it in the
            // Groups line is dropped by the set.
            groups.add(fsGid);
            egid = parseUidOrGid(values, false);
          } else if (key.equals("Groups")) {
            String[] groupStrings = values.split(" ");
            for (String groupString : groupStrings) {
              if (!groupString.trim().isEmpty()) {
                groups.add(Integer.parseInt(groupString));
              }
            }
          }
        }
      }
      if (uid == -1) {
        throw new IOException("did not find Uid line");
      }
      return new ProcessAccessIds(uid, euid, egid, groups);
    } catch (NumberFormatException e) {
      e.printStackTrace();
      throw new IOException("could not parse proc status");
    }
  }

  /**
   * Columns are tab-separated; fileSystem picks the fourth column only when exactly four exist,
   * otherwise the second column, or the only one, is parsed.
   */
  private static int parseUidOrGid(String uidGidValues, boolean fileSystem) throws IOException {
    String[] uidParts = uidGidValues.split("\t");
    // with all four columns present, the last one holds the file system ID
    if (uidParts.length == 4 && fileSystem) {
      return Integer.parseInt(uidParts[3]);
    }
    else if (uidParts.length >= 2) {
      return Integer.parseInt(uidParts[1]);
    } else if (uidParts.length == 1) {
      return Integer.parseInt(uidParts[0]);
    }
    else {
      throw new IOException("could not parse Uid/Gid");
    }
  }

  /**
   * Reads the whole file into memory, one entry per line without line terminators; the stream is
   * closed even when reading fails.
   */
  private static List<String> readLines(File file, Charset charset) throws IOException {
    List<String> lines = new ArrayList<String>();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(Files.newInputStream(file.toPath()), charset))) {
      while (true) {
        String line = reader.readLine();
        if (line == null) {
          break;
        }
        lines.add(line);
      }
    }
    return lines;
  }

  /**
   * Determines the process ID in the innermost PID namespace from the NSpid line of the proc status file.
   *
   * @param hostPid the host process ID
   * @return the innermost namespace PID, or <code>hostPid</code> if it cannot be determined
   * @throws IOException if the NSpid line cannot be parsed
   */
  public static int getNsPid(int hostPid) throws IOException {
    // Unlike readAccessIds, no Linux check is made and a missing status file is not an error.
    File statusFile = new File("/proc/" + hostPid + "/status");
    if (!statusFile.exists()) {
      // return the original PID anyway
      return hostPid;
    }
    try {
      for (String line : readLines(statusFile, StandardCharsets.UTF_8)) {
        String[] parts = line.split(":");
        if (parts.length == 2 && parts[0].trim().equals("NSpid")) {
          // NSpid lists the PID from the outermost to the innermost namespace, so for
          // NSpid:\t4711\t12 this returns 12; a single value is returned as is.
          String[] namespacePids = parts[1].trim().split("\\s+");
          // use the innermost ID
          return Integer.parseInt(namespacePids[namespacePids.length - 1]);
        }
      }
    }
    catch (NumberFormatException e) {
      throw new IOException(e);
    }
    // no NSpid line found, return the original PID
    return hostPid;
  }
}
