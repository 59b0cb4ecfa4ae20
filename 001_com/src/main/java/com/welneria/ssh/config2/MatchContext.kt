package com.welneria.ssh.config2

/**
 * Context used during Match-block evaluation.
 *
 * @property options The accumulated config options for the current host block.
 * @property tags The tags assigned to the current host.
 * @property hostName The host name being evaluated.
 */
internal class MatchContext(
    val options: Map<String, String>,
    val tags: Set<String>,
    val hostName: String,
)
