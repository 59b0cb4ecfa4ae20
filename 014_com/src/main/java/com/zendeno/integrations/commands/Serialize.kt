/*
 * Runtime-visible marker for classes and fields, carrying an integer value that defaults to 1.
 */
package com.zendeno.integrations.commands

@Target(AnnotationTarget.CLASS, AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Serialize(val value: Int = 1)
