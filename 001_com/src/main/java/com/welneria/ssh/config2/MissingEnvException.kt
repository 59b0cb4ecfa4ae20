package com.welneria.ssh.config2

/**
 * Thrown when a `${VAR}` expansion references an environment variable that
 * is not defined.
 *
 * @property message The name of the missing environment variable.
 */
internal class MissingEnvException(message: String) : Exception(message)
