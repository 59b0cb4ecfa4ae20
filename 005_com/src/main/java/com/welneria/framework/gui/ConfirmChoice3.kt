/*
 * Offers two choices labelled by Messages2 lookups, and a null lookup throws while the enum
 * initialises; toString returns the label, and only YES is affirmative.
 */
package com.welneria.framework.gui

import java.util.Objects

/**
 * A yes/no confirmation choice.
 */
enum class ConfirmChoice3(private val label: String) {
    YES(
        Objects.requireNonNull(
            Messages2.getString("yes.action"),
            " must not be null"
        )
    ),
    NO(
        Objects.requireNonNull(
            Messages2.getString("no.action"),
            " must not be null"
        )
    );

    val isAffirmative: Boolean
        get() = this == YES

    override fun toString(): String {
        return label
    }
}
