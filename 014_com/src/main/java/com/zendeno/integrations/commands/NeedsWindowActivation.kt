package com.zendeno.integrations.commands

import java.lang.annotation.Inherited

/**
 * Annotate messages with this to activate the ZendeNo window upon reception.
 */
@Target(AnnotationTarget.CLASS)
@Inherited
@Retention(AnnotationRetention.RUNTIME)
annotation class NeedsWindowActivation
