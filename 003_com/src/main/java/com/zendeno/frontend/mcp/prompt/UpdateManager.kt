/*
 * Checks once per start for a newer MCP server build and installs it next to the versions already
 * present. scheduleUpdateCheck starts a daemon thread that reads the update descriptor and takes a
 * file lock in the install directory, so only one process downloads. That thread extracts a zip or
 * tar.gz archive into a temporary directory, moves the product directory to a folder named after
 * the new version, and relinks bin. pendingDownload and pendingExtraction name the files a
 * shutdown hook removes if the process exits during an update, and installLock keeps that hook out
 * of the final move.
 */
package com.zendeno.frontend.mcp.prompt

import com.welneria.framework.archive.ZipExtractor
import com.install4j.api.context.DefaultUnattendedProgressInterface
import com.install4j.api.update.ApplicationDisplayMode
import com.install4j.api.update.UpdateChecker
import com.install4j.api.update.UpdateSchedule
import com.install4j.api.update.UpdateScheduleRegistry
import com.install4j.runtime.installer.helper.content.Downloader
import com.zendeno.probe.SystemEnvironment
import com.zendeno.frontend.FrontendApplication
import com.zendeno.frontend.mcp.ProfilerMcpServer
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock
import java.util.zip.GZIPInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream

object UpdateManager {
    /**
     * Held by the shutdown cleanup and around the rename-and-link step, so cleanup never deletes a
     * directory while it is being moved into place.
     */
    private val installLock = ReentrantLock()

    /**
     * Set while a download or extraction is in progress and cleared after a successful install;
     * volatile because the shutdown hook reads them on another thread.
     */
    @Volatile
    private var pendingDownload: File? = null

    @Volatile
    private var pendingExtraction: File? = null

    fun scheduleUpdateCheck() {
        // Does nothing unless the server runs from an installation and the update schedule is not
        // NEVER.
        if (!McpInstaller.isRunningFromInstall() ||
            UpdateScheduleRegistry.getUpdateSchedule() === UpdateSchedule.NEVER
        ) {
            return
        }
        // The hook is registered before the check starts, so files left by an interrupted download
        // are removed at exit.
        Runtime.getRuntime().addShutdownHook(
            Thread(UpdateManager::cleanupPendingFiles, "MCP update cleanup"),
        )
        val thread = Thread(UpdateManager::runUpdateCheck, "MCP update check")
        // A daemon thread, so an ongoing download does not keep the JVM alive.
        thread.isDaemon = true
        thread.start()
    }

    private fun cleanupPendingFiles() {
        installLock.lock()
        try {
            pendingDownload?.delete()
            pendingExtraction?.let { deleteFile(it) }
        } finally {
            installLock.unlock()
        }
    }

    private fun checkForUpdates() {
        ProfilerMcpServer.logInfo("Checking for updates of the ZendeNo 16 MCP server")
        val base = FrontendApplication.UPDATE_URL
        val suffix = System.getProperty("zendeno.mcpUpdateSuffix", "_mcp.xml")
        // Swaps .xml for the suffix to get the descriptor URL; for example, updates.xml becomes
        // updates_mcp.xml by default, and the system property can change the suffix.
        val url = base.replace(".xml", suffix, false)
        val descriptor = UpdateChecker.getUpdateDescriptor(url, ApplicationDisplayMode.UNATTENDED)
        val update = descriptor.possibleUpdateEntry
        if (update?.url == null) {
            ProfilerMcpServer.logInfo("No updates available")
            return
        }
        val newVersion = update.newVersion
        val installDir = McpInstaller.installDir
        val installPath = installDir.resolve(newVersion)
        // Versions sit side by side under installDir/<version>; if that folder already exists,
        // there is nothing to do.
        if (installPath.isDirectory) {
            ProfilerMcpServer.logInfo("Version $newVersion is already installed")
            return
        }

        val lockFile = McpInstaller.installDir.resolve(".update.lock")
        try {
            // A lock already held in this JVM throws OverlappingFileLockException, and one held by
            // another process makes tryLock return null; either way the check ends.
            RandomAccessFile(lockFile, "rw").use { raf ->
                val fileLock =
                    try {
                        raf.channel.tryLock()
                    } catch (e: OverlappingFileLockException) {
                        ProfilerMcpServer.logInfo("Another instance is already performing the update")
                        return
                    }
                if (fileLock == null) {
                    ProfilerMcpServer.logInfo("Another instance is already performing the update")
                    return
                }
                fileLock.use {
                    // Checked again under the lock, since another process may have finished the
                    // install between the first check and getting the lock.
                    if (installPath.isDirectory) return
                    downloadAndInstall(
                        update.url.toExternalForm(),
                        update.fileName,
                        newVersion,
                        installPath,
                    )
                }
            }
        } finally {
            // The lock file is removed whatever the outcome, including when another instance holds
            // the lock.
            lockFile.delete()
        }
    }

    private fun downloadAndInstall(
        downloadUrl: String,
        fileName: String,
        newVersion: String,
        installPath: File,
    ) {
        ProfilerMcpServer.logInfo("Downloading update to version $newVersion")
        val tempFile = File(McpInstaller.installDir, "$fileName.download")
        // Both temporary paths are recorded before any work starts, so the shutdown hook can
        // remove partial files.
        pendingDownload = tempFile
        val extractDir = McpInstaller.installDir.resolve("$newVersion.extracting")
        pendingExtraction = extractDir
        try {
            Downloader(3, DefaultUnattendedProgressInterface()).use { downloader ->
                downloader.connect(downloadUrl).download(tempFile, -1, false)
            }
            // A download under 1,000,000 bytes is treated as failed and deleted by the finally
            // block.
            if (!tempFile.isFile || tempFile.length() < 1_000_000) {
                ProfilerMcpServer.logInfo("Download failed or file too small")
                return
            }
            extractDir.deleteRecursively()
            extractDir.mkdirs()
            extractArchive(tempFile, fileName, extractDir)
            val productDirs = extractDir.listFiles { file -> isProductDirectory(file) }
            // If the archive holds exactly one directory whose name starts with zendeno, that
            // directory becomes the version folder; otherwise the whole extraction directory does.
            val sourceDir: File =
                if (productDirs != null && productDirs.size == 1) productDirs[0] else extractDir
            val executableName = System.getProperty("zendeno.mcpCheckExecutableName", "jpmcp")
            // The executable is expected in bin, with .exe added on Windows; if it is absent, the
            // install is abandoned.
            val bin = File(sourceDir, "bin/$executableName" + if (SystemEnvironment.isWindows()) ".exe" else "")
            if (!bin.isFile) {
                ProfilerMcpServer.logInfo("Binary not found at $bin after extraction")
                return
            }
            installLock.lock()
            try {
                // renameTo moves the folder into place; if it fails, nothing is installed and the
                // temporary files are deleted.
                if (!sourceDir.renameTo(installPath)) {
                    ProfilerMcpServer.logInfo("Could not move $sourceDir to $installPath")
                    return
                }
                McpInstaller.createBinLink(installPath.resolve("bin"))
                // Cleared once the install succeeds, so the shutdown hook no longer targets these
                // paths.
                pendingDownload = null
                pendingExtraction = null
                ProfilerMcpServer.logInfo("Updated to version $newVersion")
            } finally {
                cleanupDownloads(tempFile, extractDir)
                installLock.unlock()
            }
        } finally {
            cleanupDownloads(tempFile, extractDir)
        }
    }

    private fun cleanupDownloads(
        tempFile: File,
        extractDir: File,
    ) {
        tempFile.delete()
        deleteFile(extractDir)
    }

    private fun deleteFile(file: File) {
        // For a symbolic link, only the link is removed, never the tree it points to.
        if (Files.isSymbolicLink(file.toPath())) {
            file.delete()
        } else {
            if (file.exists()) {
                file.deleteRecursively()
            }
        }
    }

    private fun extractArchive(
        archive: File,
        fileName: String,
        dir: File,
    ) {
        // The file name picks the format: a name ending in .zip, in any letter case, goes to
        // ZipExtractor, and anything else is read as gzip-compressed tar.
        if (fileName.lowercase(Locale.ROOT).endsWith(".zip")) {
            // The last argument creates each symbolic link that the zip describes.
            ZipExtractor.extract(
                archive,
                dir,
                true,
                null,
                { target, link -> Files.createSymbolicLink(link.toPath(), File(target).toPath()) },
            )
        } else {
            extractTarGz(archive, dir)
        }
    }

    private fun extractTarGz(
        archive: File,
        dir: File,
    ) {
        // The trailing separator makes the prefix test exact, so a sibling such as
        // 1.2.extracting-x does not pass as being inside 1.2.extracting.
        val dirPath = dir.canonicalPath + File.separator
        TarArchiveInputStream(GZIPInputStream(FileInputStream(archive))).use { tarIn ->
            var entry = tarIn.nextEntry
            while (entry != null) {
                val outFile = File(dir, entry.name)
                val outPath = outFile.canonicalPath
                // Any entry whose canonical path lands outside dir, for example ../x, stops
                // extraction with SecurityException.
                if (!outPath.startsWith(dirPath)) {
                    throw SecurityException("Archive entry '${entry.name}' is outside of the target directory")
                }
                if (entry.isDirectory) {
                    outFile.mkdirs()
                } else if (entry.isSymbolicLink) {
                    val linkTarget = File(entry.linkName).toPath()
                    outFile.parentFile.mkdirs()
                    Files.createSymbolicLink(outFile.toPath(), linkTarget)
                } else if (entry.isFile) {
                    outFile.parentFile.mkdirs()
                    FileOutputStream(outFile).use { out -> tarIn.copyTo(out) }
                    // 0x40 is the owner's execute bit
                    if ((entry.mode and 0x40) != 0) {
                        // Only the execute flag is carried over from the tar mode; no other
                        // permission bits are applied.
                        outFile.setExecutable(true)
                    }
                }

                entry = tarIn.nextEntry
            }
        }
    }

    private fun runUpdateCheck() {
        try {
            // Catches every exception, so a failed check is only logged and the daemon thread
            // ends.
            checkForUpdates()
        } catch (e: Exception) {
            ProfilerMcpServer.logError(e)
        }
    }

    /**
     * Matches extracted top-level directories whose names begin with zendeno.
     */
    private fun isProductDirectory(x: File): Boolean = x.isDirectory && x.name.startsWith("zendeno")
}
