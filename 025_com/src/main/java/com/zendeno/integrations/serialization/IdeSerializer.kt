package com.zendeno.integrations.serialization

/**
 * The connection between an IDE plug-in and ZendeNo as the session and bridge classes name it: the
 * same contract as [IdeConnection2], which the legacy serializer implements.
 */
typealias IdeSerializer = IdeConnection2
