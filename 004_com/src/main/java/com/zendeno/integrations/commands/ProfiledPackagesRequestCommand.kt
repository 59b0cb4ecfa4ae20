/*
 * Requests the list of profiled packages for one session.
 */
package com.zendeno.integrations.commands

@Serialize
class ProfiledPackagesRequestCommand(sessionId: String) : BlockingRequestCommand<ProfiledPackagesResponseCommand>(sessionId) {
    /**
     * Names ProfiledPackagesResponseCommand as the class expected in reply.
     */
    override val responseClass get() = ProfiledPackagesResponseCommand::class.java

    private constructor() : this("")
}
