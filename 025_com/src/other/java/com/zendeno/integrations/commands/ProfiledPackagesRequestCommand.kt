/*
 * Asks one session for the names of its profiled packages. The reply is typed as
 * ProfiledPackagesResponseCommand.
 */
package com.zendeno.integrations.commands

@Serialize
class ProfiledPackagesRequestCommand(sessionId: String) : BlockingRequestCommand<ProfiledPackagesResponseCommand>(sessionId) {

    private constructor() : this("")

    override val responseClass: Class<ProfiledPackagesResponseCommand>
        get() = ProfiledPackagesResponseCommand::class.java
}
