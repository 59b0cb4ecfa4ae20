package com.welneria.ssh.config2

/** A parsed `Host` block. */
class HostBlock(val patterns: List<String>, settings: Map<String, String>) :
    ConfigBlock(settings)
