/*
 * Marker annotation that is kept at runtime and allowed only on fields.
 */
package com.zendeno.integrations.commands

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class ClassDescField
