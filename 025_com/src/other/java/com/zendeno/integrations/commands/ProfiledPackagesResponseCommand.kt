/*
 * Answers a request, matched by its id, with the list of profiled package names.
 */
package com.zendeno.integrations.commands

@Serialize
class ProfiledPackagesResponseCommand(requestId: Int, @Serialize val profiledPackages: List<String>) : ResponseCommand(requestId) {

    private constructor() : this(0, emptyList())
}
