package com.zendeno.integrations.serialization

/** Parses integer-ish version segments without throwing. */
fun String?.parseIntOrNull(): Int? =
    try {
        // A null receiver yields null; surrounding whitespace is not accepted by toInt, so " 9"
        // yields null.
        this?.toInt()
    } catch (e: NumberFormatException) {
        null
    }
