package com.zendeno.integrations.commands

/**
 * Marks a command constructor that is not part of the public API.
 */
@Target(AnnotationTarget.CONSTRUCTOR)
@Retention(AnnotationRetention.BINARY)
annotation class NoApiAvailable
