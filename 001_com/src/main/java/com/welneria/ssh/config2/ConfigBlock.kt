package com.welneria.ssh.config2

/**
 * A parsed `Host` or `Match` block from an SSH config file.
 *
 * @property settings The key-value options from this block.
 */
sealed class ConfigBlock(val settings: Map<String, String>)
