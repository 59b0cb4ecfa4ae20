package com.zendeno.integrations.commands

/**
 * Marks the no-argument constructor through which a command is created before its fields are
 * filled from serialized data.
 */
@Target(AnnotationTarget.CONSTRUCTOR)
@Retention(AnnotationRetention.RUNTIME)
annotation class UtilityConstructor
