package com.zendeno.frontend.ide

/** Wraps a string in double quotes. */
internal object QuoteWrapper : (String) -> CharSequence {
    /**
     * No escaping is done, so quotes inside the text stay unescaped, e.g. a"b becomes "a"b".
     */
    override fun invoke(text: String): CharSequence = "\"$text\""
}
