/*
 * Builds a gzip-compressed tar of the Linux agent from two zstd-compressed tar archives in the
 * install's lib/agents directory: the common base and the one named for the target machine. It
 * then adds agent.jar and attach.jar under zendeno16/bin. Nothing is written for non-Linux targets
 * or when any of the four inputs is missing. An IOException prints the trace and deletes the
 * target so no partial package remains.
 */
package com.zendeno.frontend.docker;

import com.welneria.framework.io.StreamUtil;
import com.github.luben.zstd.ZstdInputStream;
import com.zendeno.agent.util.InputStreamWrapper;
import com.zendeno.agent.util.OutputStreamWrapper;
import com.zendeno.attach.AttachPaths;
import com.zendeno.platform.RemoteMachine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

class AgentArchiveBuilder {
    static void writeAgentArchive(File target, RemoteMachine info) {
        try {
            if (info.isLinux()) {
                File agentsDir = new File(AttachPaths.getInstallDir(), "lib/agents");
                File binDir = new File(AttachPaths.getInstallDir(), "bin");
                if (agentsDir.isDirectory() && binDir.isDirectory()) {
                    File baseArchive = new File(agentsDir, "linux-base.tar.zstd");
                    File specificArchive = new File(agentsDir, info.getAgentName(false) + ".tar.zstd");
                    File agentJar = new File(binDir, "agent.jar");
                    File attachJar = new File(binDir, "attach.jar");
                    if (baseArchive.isFile() && specificArchive.isFile() && agentJar.isFile() && attachJar.isFile()) {
                        try (TarArchiveOutputStream out = new TarArchiveOutputStream(new OutputStreamWrapper(new GZIPOutputStream(new OutputStreamWrapper(new FileOutputStream(target)))))) {
                            // Entry names longer than the classic tar name limit raise an
                            // exception instead of being stored, which ends in deleting the
                            // target.
                            out.setLongFileMode(TarArchiveOutputStream.LONGFILE_ERROR);
                            // Base entries go first and the machine-specific ones after them,
                            // followed by the two jars, in this fixed order.
                            copyArchiveEntries(out, baseArchive);
                            copyArchiveEntries(out, specificArchive);
                            addBinaryEntry(out, agentJar);
                            addBinaryEntry(out, attachJar);
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // make sure we don't create package files that miss a part
            target.delete();
        }
    }

    private static void copyArchiveEntries(TarArchiveOutputStream artifacts, File source) throws IOException {
        // Entries are copied with their original headers; only the compression changes from zstd
        // to gzip.
        try (TarArchiveInputStream in = new TarArchiveInputStream(new ZstdInputStream(new InputStreamWrapper(new FileInputStream(source))))) {
            TarArchiveEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                artifacts.putArchiveEntry(entry);
                // The tar input stream yields only the current entry's bytes, so this copies
                // exactly one entry's data.
                StreamUtil.copy(in, artifacts);
                artifacts.closeArchiveEntry();
            }
        }
    }

    private static void addBinaryEntry(TarArchiveOutputStream agentArchive, File file) throws IOException {
        // The file-based constructor takes size and other metadata from the local file. Owner and
        // group are then reset to id 0 with empty names and mode 0644, so the jars are not
        // executable.
        TarArchiveEntry attachEntry = new TarArchiveEntry(file, "zendeno16/bin/" + file.getName());
        attachEntry.setUserName("");
        attachEntry.setUserId(0);
        attachEntry.setGroupName("");
        attachEntry.setGroupId(0);
        int mask = 0644; // rw-r--r--
        attachEntry.setMode(mask);
        // Access, creation and status-change times are dropped, and the modification time is set
        // to the current whole second.
        attachEntry.setLastAccessTime(null);
        attachEntry.setCreationTime(null);
        attachEntry.setStatusChangeTime(null);
        attachEntry.setLastModifiedTime(FileTime.from(Instant.now().getEpochSecond(), TimeUnit.SECONDS));
        agentArchive.putArchiveEntry(attachEntry);
        try (FileInputStream input = new FileInputStream(file)) {
            StreamUtil.copy(input, agentArchive);
        }
        agentArchive.closeArchiveEntry();
    }
}
