/*
 * Makes sure a usable license is configured before work goes on, and asks the user through a
 * Prompter when a key is missing or rejected. When the object initializes, a background future
 * loads the first state from the stored key, and callers wait on it before they read cachedState.
 * ensureLicensed either returns, starts an evaluation, prompts again for a key, or throws
 * MissingArgumentException. Entered or fetched keys are checked by validateKey and saved by
 * activateKey, which then refreshes cachedState. refreshState and activateKey are synchronized on
 * this object, while initialState writes cachedState from the background thread.
 */
package com.zendeno.frontend.mcp.prompt

import com.welneria.framework.license.AutoEvalBase as EvaluationManager
import com.zendeno.config.ConfigManager
import com.zendeno.config.LicenseKeyFormat as LicenseKeyValidator
import com.zendeno.frontend.mcp.McpMessages
import com.zendeno.frontend.mcp.ProfilerMcpServer
import com.zendeno.frontend.mcp.tools.MissingArgumentException
import java.net.DatagramPacket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

object LicenseChecker {
    /**
     * Result of one validation: type is the code returned by validate, errorMessage is null when
     * the key is usable, and showLicenseQuestion says whether prompting for another key should
     * follow.
     */
    private data class LicenseState(
        val type: Int,
        val errorMessage: String?,
        val showLicenseQuestion: Boolean,
    ) {
        val isValid: Boolean get() = errorMessage == null
        /**
         * A negative type with no message, such as -1, counts as valid but not licensed.
         */
        val isLicensed: Boolean get() = isValid && type >= 0
    }

    /**
     * Written by the background initializer and by refreshState, and volatile so other threads see
     * the latest value; null means no key is stored.
     */
    @Volatile
    private var cachedState: LicenseState? = null

    // Initial license state, computed in the background when this object is initialized.
    private val stateFuture = CompletableFuture.supplyAsync(::initialState)

    /**
     * Returns true if the initial license check finished within five seconds. Does not prompt for a key.
     */
    fun isLicensed(): Boolean =
        try {
            // The value is discarded: a finished future gives true, and a timeout or a failure
            // gives false.
            stateFuture.get(5, TimeUnit.SECONDS)
            true
        } catch (_: Exception) {
            false
        }

    @Synchronized
    private fun refreshState() {
        // Waits for the initial computation first, because it also writes cachedState and, if it
        // finished later, would replace the refreshed value.
        awaitInitialization()
        cachedState = checkStoredKey()
    }

    private fun awaitInitialization() {
        try {
            // Timeouts and failures are swallowed after five minutes, and callers go on with
            // whatever cachedState holds.
            stateFuture.get(5, TimeUnit.MINUTES)
        } catch (_: Exception) {}
    }

    // Re-validates the stored key. Returns null if no key is stored.
    private fun checkStoredKey(): LicenseState? {
        val settings = ConfigManager.getInstance().getLicenseSettings()
        if (settings.getKey().isNullOrBlank()) {
            return null
        }
        // validate gets no key here, while promptForKey passes the text the user entered.
        return validateKey(null)
    }

    private fun validateKey(key: String?): LicenseState {
        // The callback and flag are passed to validate as they are; the returned int is negative
        // for failures, and a value of zero or more fills the evaluation message.
        val type = ConfigManager.getInstance().getLicenseSettings()
            .validate(key, ::handlePacket, true)
        // Each code maps to a message and a re-prompt flag. Communication and server codes (-4,
        // -5, -6, -13 to -17) set false, so ensureLicensed throws instead of asking for a key.
        val (errorMessage, showLicenseQuestion) = when (type) {
            -2 ->
                McpMessages.getString("license.key.expired") to true

            -3 -> {
                McpMessages.getString("license.key.invalid") to true
            }

            -9 ->
                McpMessages.getString("license.key.newer") to true

            -10 ->
                McpMessages.getString("license.key.other.product") to true

            -11 ->
                McpMessages.getString("license.key.requires.license.server") to true

            -8 ->
                McpMessages.getString("license.key.previous") to true

            -5,
            -13,
            -14,
            -15,
            -16,
            -17 -> {
                McpMessages.getString("license.communication.error") to false
            }

            -4 ->
                McpMessages.getString("license.server.invalid") to false

            -6 -> {
                val p1 = LicenseKeyValidator.getStatusMessage()
                val p2 = LicenseKeyValidator.getStatusMessage()
                (p1 + (if (p2 != null && !p2.endsWith(".")) "." else "")) to false
            }

            -1 ->
                null to false

            in Int.MIN_VALUE..-1 ->
                McpMessages.getString("license.unknown.status.0", type) to true

            else -> {
                // A code of zero or more is valid; for example, 7 logs the evaluation message
                // formatted with 7 and leaves errorMessage null.
                val msg = McpMessages.getString("license.eval.valid.for.0.days", type)
                ProfilerMcpServer.logInfo(msg)
                null to false
            }
        }

        // Every failure is logged, including the ones that later turn into exceptions.
        if (errorMessage != null) {
            ProfilerMcpServer.logInfo(McpMessages.getString("license.error.0", errorMessage))
        }

        return LicenseState(
            type,
            errorMessage,
            showLicenseQuestion,
        )
    }

    /**
     * Returns when the cached state is valid or after the evaluation or key prompt has run; every
     * other path throws MissingArgumentException.
     */
    fun ensureLicensed(prompter: Prompter) {

        awaitInitialization()

        // Only a licensed state is checked again, so a key that expired since the last call is
        // caught; invalid or missing states are handled as cached.
        if (cachedState?.isLicensed == true) {
            refreshState()
        }
        val state = cachedState

        if (state?.isValid == true) {
            return
        }

        // With no stored key, an evaluation is offered when needsEval reports one for series 16
        // and the current minor version, the same values tryStoredKey marks.
        if (state == null &&
            EvaluationManager.needsEval(
                "zendeno",
                16,
                LicenseKeyValidator.getMinorVersion(),
            )
        ) {
            if (prompter.supportsElicitation()) {
                promptEvaluationOption(prompter)
            } else {
                // Without elicitation the evaluation key is fetched without asking; if that fails,
                // the call throws.
                if (!tryStoredKey()) {
                    throwNoLicense()
                }
            }
            return
        }

        // States flagged as not worth a re-prompt abort with their message; errorMessage is
        // non-null here because any state that reaches this point is invalid.
        if (state != null && !state.showLicenseQuestion) {
            throw MissingArgumentException(
                McpMessages.getString(
                    "license.licensing.error.0",
                    state.errorMessage!!,
                ),
            )
        }
        // throwNoLicense returns Nothing, so the code below runs only when elicitation is
        // supported.
        if (!prompter.supportsElicitation()) {
            throwNoLicense()
        }

        // A null state here means no key and no evaluation on offer, so the default key prompt is
        // used; type -2 gets its own expired text.
        val message: String? = when {
            state == null || state.errorMessage == null -> null
            state.type == -2 ->
                McpMessages.getText(
                    "license.eval.expired.elicitation.message",
                    "Your evaluation key has expired.\nYou can purchase a " +
                        "license at https://www.ej-technologies.com/store/zendeno\n\n" +
                        "Please enter your ZendeNo license key.",
                )

            else ->
                McpMessages.buildText(
                    "license.error.elicitation.message",
                    "There was an error with your ZendeNo license: {0,comment:error message}\n\n" +
                        "Please enter a valid ZendeNo license key.",
                ).format(state.errorMessage)
        }

        promptForKey(prompter, message)
    }

    /**
     * Runs on the common pool through supplyAsync and also sets cachedState, so readers that skip
     * the future still see the result.
     */
    private fun initialState(): LicenseState? = checkStoredKey().also { cachedState = it }

    private fun promptEvaluationOption(prompter: Prompter) {
        val startEval = "eval"
        val enterKey = "key"

        val message = McpMessages.getText(
            "license.eval.elicitation.message",
            "ZendeNo requires a license to run.\n\n" +
                "You have two options:\n\n" +
                "1. Start a free 10-day evaluation. By choosing this option, you agree\n" +
                "   to the license terms at https://www.ej-technologies.com/zendeno/license\n\n" +
                "2. Enter an existing license key if you have already purchased ZendeNo.",
        )
        val title = McpMessages.getString("license.option.title")
        val options = listOf(
            startEval to McpMessages.getString("license.option.start.eval"),
            enterKey to McpMessages.getString("license.option.enter.key"),
        )

        // Any answer other than the key option, including the eval default, starts the evaluation;
        // if no evaluation key can be fetched, the user is asked for a key instead.
        if (prompter.askChoice(message, title, options, startEval) == enterKey) {
            promptForKey(prompter, null)
        } else if (!tryStoredKey()) {
            promptForKey(prompter, null)
        }
    }

    private fun promptForKey(
        prompter: Prompter,
        customMessage: String?,
        recursionCount: Int = 0,
    ) {
        val initialMessage = when {
            customMessage != null -> customMessage

            else ->
                McpMessages.getText(
                    "license.enter.key.elicitation.message",
                    "Please enter your ZendeNo license key.\n\n" +
                        "You can purchase a license at https://www.ej-technologies.com/store/zendeno",
                )
        }
        val key = prompter.askString(
            initialMessage,
            "licenseKey",
            McpMessages.getString("license.key.title"),
            McpMessages.getString("license.key.description"),
        )
        // A blank answer counts as invalid and leads to another prompt with the generic
        // invalid-key text.
        val state = if (key.isBlank()) {
            null
        } else {
            validateKey(key)
        }
        if (state?.isValid == true) {
            activateKey(key)
            return
        }
        // At most 22 prompts are shown: counts 0 to 21 are tried, and the 22nd invalid answer
        // throws.
        if (recursionCount > 20) {
            throw MissingArgumentException(
                McpMessages.getString("license.no.valid.key.entered"),
            )
        }
        // Each retry wraps the previous error, or the generic invalid text for a blank answer, in
        // the try-again message.
        promptForKey(
            prompter,
            McpMessages.getString(
                "license.0.please.try.again",
                state?.errorMessage ?: McpMessages.getString("license.key.was.invalid"),
            ),
            recursionCount + 1,
        )
    }

    private fun tryStoredKey(): Boolean =
        try {
            // Any exception is logged and turned into false, so callers fall back to prompting or
            // throwing.
            val storedKey = EvaluationManager.fetchAutoKey("zendeno", ::addTrackingParams, 3)
            if (!storedKey.isNullOrEmpty()) {
                // Marks this series and minor version as evaluated, matching the needsEval check
                // in ensureLicensed.
                EvaluationManager.markEvaluated("zendeno", 16, LicenseKeyValidator.getMinorVersion())
                activateKey(storedKey)
                true
            } else {
                false
            }
        } catch (e: Exception) {
            ProfilerMcpServer.logError(e)
            false
        }

    @Synchronized
    private fun activateKey(key: String) {
        // Sets the mode string "Auto" and stores the key; saveConfig persists both before
        // refreshState checks the key again.
        ConfigManager.getInstance().getLicenseSettings().apply {
            setLicenseMode("Auto")
            setKey(key)
        }
        ConfigManager.getInstance().saveConfig()
        refreshState()
    }

    private fun throwNoLicense(): Nothing {
        val state = cachedState
        // With a cached error, the message joins that error and the no-elicitation hint; otherwise
        // only the no-license text is used.
        val message = if (state?.errorMessage != null) {
            state.errorMessage + " " +
                McpMessages.getString("license.no.elicitation.with.error")
        } else {
            McpMessages.getString("license.no.elicitation.no.license")
        }
        throw MissingArgumentException(message)
    }

    // Packet callback for the license check; nothing to do here.
    private fun handlePacket(packet: DatagramPacket) {}

    /**
     * Fills the parameter map that fetchAutoKey passes in.
     */
    private fun addTrackingParams(params: MutableMap<String, String>) {
        params.put("series", "16")
        params.put("source", "0")
    }
}
