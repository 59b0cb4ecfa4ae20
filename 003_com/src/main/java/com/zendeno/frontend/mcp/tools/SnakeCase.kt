/*
 * Turns camelCase names, including ones with uppercase runs, into lowercase words joined by
 * underscores.
 */
package com.zendeno.frontend.mcp.tools

/** Converts a camelCase string to snake_case. JPA → jpa. */
internal fun String.toSnakeCase(): String = buildString {
	for (i in this@toSnakeCase.indices) {
		val c = this@toSnakeCase[i]
		if (i > 0 && c.isUpperCase()) {
			val prev = this@toSnakeCase[i - 1]
			val next = if (i + 1 < this@toSnakeCase.length) this@toSnakeCase[i + 1] else null
			// An underscore is added after a lowercase letter or before the last capital of a run,
			// so HTTPServer gives http_server.
			if (prev.isLowerCase() || (next != null && next.isLowerCase())) append('_')
		}
		append(c.lowercaseChar())
	}
}
