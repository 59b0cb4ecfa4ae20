package com.zendeno.core.comm.descriptions

/**
 * The form in which MethodMappingProvider.describeMethod writes a method's description. A loaded
 * snapshot has no further description of its methods, so nothing is asked of it there.
 */
interface DescriptionBuilder
