/*
 * Reads /proc/<pid>/status on Linux to learn which user and groups a process runs as and,
 * separately, its pid in its innermost PID namespace. readProcStatus collects ids from the Uid,
 * Gid and Groups lines into a ProcessAccessIds; readNsPid takes the last NSpid value. Both read
 * the whole file as UTF-8 lines first, then split each line once on ':'.
 */
package com.zendeno.attach.util;

import com.zendeno.agent.AgentEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ProcStatusReader {

    public static ProcessAccessIds readProcStatus(int pid) throws IOException {
        if (!AgentEnvironment.isLinux()) throw new IOException("proc status only available on Linux");
        File file = new File("/proc/" + pid + "/status");
        if (!file.exists())
            throw new FileNotFoundException("proc file not found: " + file.getAbsolutePath());

        try {
            int uid = -1;
            int effectiveUid = -1;
            int effectiveGid = -1;
            // Insertion order keeps the Gid group first, ahead of the supplementary groups, and a
            // group listed twice is stored once.
            Set<Integer> groupIds = new LinkedHashSet<Integer>();
            for (String line : readLines(file, Charset.forName("UTF-8"))) {
                String[] parts = line.split(":");
                // Lines whose value itself contains ':' split into more than two parts and are
                // skipped.
                if (parts.length == 2) {
                    String key = parts[0].trim();
                    String value = parts[1].trim();
                    if (key.equals("Uid")) {
                        // For "1000\t1001\t1000\t1002", uid becomes 1002 (the fourth field) and
                        // effectiveUid 1001 (the second).
                        uid = parseUidOrGid(value, true);
                        effectiveUid = parseUidOrGid(value, false);
                    } else if (key.equals("Gid")) {
                        groupIds.add(parseUidOrGid(value, true));
                        effectiveGid = parseUidOrGid(value, false);
                    } else if (key.equals("Groups")) {
                        for (String groupId : value.split(" ")) {
                            // "4 24 27" adds 4, 24 and 27; a non-numeric piece throws
                            // NumberFormatException, which is turned into an IOException below.
                            if (!groupId.trim().isEmpty()) groupIds.add(Integer.parseInt(groupId));
                        }
                    }
                }
            }
            // -1 is the marker meaning no Uid line was seen; a missing Gid line only leaves
            // effectiveGid at -1.
            if (uid == -1) throw new IOException("did not find Uid line");
            return new ProcessAccessIds(uid, effectiveUid, effectiveGid, groupIds);
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            // The cause is printed above rather than attached to this exception.
            throw new IOException("could not parse proc status");
        }
    }

    /**
     * With realUid true and exactly four tab-separated fields it returns the fourth; otherwise the
     * second when there are at least two, or the only one.
     */
    private static int parseUidOrGid(String value, boolean realUid) throws IOException {
        String[] uidParts = value.split("\t");
        if (uidParts.length == 4 && realUid) {
            return Integer.parseInt(uidParts[3]);
        } else if (uidParts.length >= 2) {
            return Integer.parseInt(uidParts[1]);
        } else if (uidParts.length == 1) {
            return Integer.parseInt(uidParts[0]);
        } else {
            // Reached only when the value splits into no fields, e.g. a value made only of tabs.
            throw new IOException("could not parse Uid/Gid");
        }
    }

    private static List<String> readLines(File file, Charset charset) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));
        try {
            List<String> result = new ArrayList<String>();
            String line;
            while ((line = reader.readLine()) != null) result.add(line);
            return result;
        } finally {
            // Closing in finally releases the file even when a read fails.
            reader.close();
        }
    }

    public static int readNsPid(int pid) throws IOException {
        File file = new File("/proc/" + pid + "/status");
        // Unlike readProcStatus, a missing file is not an error: the given pid is returned, which
        // is also the result on systems without /proc.
        if (!file.exists()) return pid;

        try {
            for (String line : readLines(file, Charset.forName("UTF-8"))) {
                String[] parts = line.split(":");
                if (parts.length == 2) {
                    String key = parts[0].trim();
                    if (key.equals("NSpid")) {
                        // the last entry is the pid in the innermost namespace
                        String[] values = parts[1].trim().split("\\s+");
                        // "NSpid:\t4321\t7" yields 7; a single value yields that value.
                        return Integer.parseInt(values[values.length - 1]);
                    }
                }
            }
        } catch (NumberFormatException nfe) {
            throw new IOException(nfe);
        }
        // No NSpid line also returns the pid unchanged.
        return pid;
    }

    public static class ProcessAccessIds {
        public final int uid;
        public final Set<Integer> groupIds;
        public final int effectiveUid;
        public final int effectiveGid;

        public ProcessAccessIds(int uid, int effectiveUid, int effectiveGid, Set<Integer> groupIds) {
            this.uid = uid;
            this.effectiveUid = effectiveUid;
            this.effectiveGid = effectiveGid;
            // The set is stored as passed, so readProcStatus hands over its own LinkedHashSet.
            this.groupIds = groupIds;
        }

        @Override
        public String toString() {
            // The effective ids are left out of this text.
            return "ProcessAccessIds{" +
                    "uid=" + uid +
                    ", groupIds=" + groupIds +
                    '}';
        }
    }
}
