/*
 * Answers a request by its requestId with the profiled package names.
 */
package com.zendeno.integrations.commands

@Serialize
class ProfiledPackagesResponseCommand(requestId: Int, @Serialize val profiledPackages: List<String>)
    : ResponseCommand(requestId) {
    private constructor() : this(0, emptyList())
}
