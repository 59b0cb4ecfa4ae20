/*
 * Marker annotation for fields, kept at runtime for reflective lookup.
 */
package com.zendeno.integrations.commands

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class MethodDescField
