package com.welneria.ssh.config2

/** A parsed `Match` block. */
internal class MatchBlock(
    val conditions: List<HostCondition>,
    settings: Map<String, String>,
) : ConfigBlock(settings)
