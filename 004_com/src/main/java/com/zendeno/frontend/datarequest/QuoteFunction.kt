/*
 * Wraps the value in double quotes without escaping: abc becomes "abc".
 */
package com.zendeno.frontend.datarequest

/**
 * 字符串引用转换函数
 */
object QuoteFunction : (String) -> String {
    override fun invoke(value: String): String = "\"$value\""
}
