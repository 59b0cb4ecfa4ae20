package com.zendeno.frontend.mcp.prompt

import com.install4j.api.context.UserCanceledException
import com.install4j.api.screens.MessageStatus
import com.install4j.runtime.installer.helper.console.ConsoleImpl
import com.zendeno.attach.AttachPaths
import com.zendeno.probe.SystemEnvironment
import com.zendeno.frontend.mcp2.McpIntegrationWizard
import com.zendeno.frontend.mcp.McpMessages
import com.zendeno.frontend.mcp.ProfilerMcpServer
import com.zendeno.frontend.mcp.tools.MissingArgumentException

import java.io.Console
import java.io.File
import java.io.IOException
import java.nio.file.Files
import kotlin.system.exitProcess

/**
 * Runs MCP installation in the terminal.
 *
 * Uses [ConsolePrompter] for interactive prompts during the license check.
 */
object McpInstaller {
    /** Canonical form of ~/.zendeno16/mcp-inst. */
    val installDir: File = File(System.getProperty("user.home") + File.separator + ".zendeno16" + File.separator + "mcp-inst").canonicalFile

    /**
     * Returns true when [com.zendeno.attach.AttachPaths.getBaseDir] points into [installDir],
     * or when the installation is simulated via a system property. Compares against
     * the symlink-resolved form of [installDir] so that setups with a symlinked
     * `$HOME` still match.
     */
    fun isRunningFromInstall(): Boolean {
        // The property counts as set only when it is exactly "true"; any other value runs the real
        // path check.
        if (System.getProperty("zendeno.simulateMcpInstallation") == "true") return true
        // The canonical form of the installation path is compared so that symlinks cannot defeat
        // the prefix test. This is a plain string prefix test, so a sibling directory whose name
        // begins the same way would also match.
        return AttachPaths.getBaseDir().canonicalPath.startsWith(installDir.absolutePath)
    }

    /**
     * Runs the interactive MCP configuration wizard if a terminal is attached.
     *
     * Exits the process with status 1 on errors.
     */
    fun run() {
        // These properties are set before any other work so that later code reads them, and with
        // headless set nothing tries to open a window.
        System.setProperty("zendeno.noOOMEPreload", "true")
        System.setProperty("java.awt.headless", "true")
        val console = ConsoleImpl.getInstance()
        try {
            // When the property is "true", no link is made and the wizard gets null. In every
            // other case a bad location ends the process right here.
            val binLink: File? = if (System.getProperty("zendeno.mcpNoBinLink") == "true") null else resolveBinLink()

            // When no interactive terminal is attached, the run ends quietly with no output and no
            // exit code.
            if (System.console()?.isTerminal == true) {
                configure(binLink)
            }
        } catch (e: UserCanceledException) {
            // Cancelled by the user: nothing to report.
        } catch (e: MissingArgumentException) {
            // Missing answers and declined prompts show only the message, without logging, and
            // exit with status 1.
            console.println(e.message, MessageStatus.ERROR)
            exitProcess(1)
        } catch (e: Throwable) {
            ProfilerMcpServer.logError(e)
            console.println(McpMessages.getString("general.error.0", e.toString()), MessageStatus.ERROR)
            exitProcess(1)
        }
    }

    private fun configure(binLink: File?) {
        val console = ConsoleImpl.getInstance()
        console.println()
        val wizard = McpIntegrationWizard()
        wizard.showWelcome()
        // The progress line is printed only when a license check will actually prompt or work.
        if (!LicenseChecker.isLicensed()) {
            console.println("Checking license ...")
        }
        LicenseChecker.ensureLicensed(ConsolePrompter())
        wizard.runWizard(binLink)
        console.println()
    }

    /**
     * Creates the `bin` link inside [installDir] that points to the
     * installation's `bin` directory. Exits the process if that directory
     * is not below [installDir].
     */
    private fun resolveBinLink(): File {
        val homeDir = AttachPaths.getBaseDir()
        val binInstall = homeDir.resolve("bin").canonicalFile
        // All three conditions must hold; if either directory is missing, the location also counts
        // as unexpected.
        if (binInstall.isDirectory && installDir.isDirectory && binInstall.absolutePath.startsWith(installDir.absolutePath)) {
            return createBinLink(binInstall)
        } else {
            System.err.println("Unexpected installation location: $binInstall should be below $installDir")
            exitProcess(1)
        }
    }

    /** Links [installDir]/bin to [target]: a directory junction on Windows, a relative symlink elsewhere. */
    fun createBinLink(target: File): File {
        val link = installDir.resolve("bin")
        // A link left by an earlier run is removed first, since creating a link fails when the
        // path already exists.
        Files.deleteIfExists(link.toPath())
        if (SystemEnvironment.isWindows()) {
            // Error output is merged into standard output, but that output is never read; only the
            // exit code is checked.
            val result: Int = ProcessBuilder("cmd", "/c", "mklink", "/J", link.absolutePath, target.absolutePath).redirectErrorStream(true).start().waitFor()
            if (result != 0) throw IOException("Could not create junction from $link to $target")
        } else {
            // The link target is made relative to [installDir], so it still resolves after the
            // home directory is reached by another path.
            Files.createSymbolicLink(link.toPath(), installDir.toPath().relativize(target.toPath()))
        }
        return link
    }
}
