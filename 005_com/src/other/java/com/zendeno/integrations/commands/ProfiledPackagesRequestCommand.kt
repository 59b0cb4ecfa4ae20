/*
 * Blocking request, for one session, that asks for the list of profiled packages.
 */
package com.zendeno.integrations.commands

/**
 * Request a list of profiled packages.
 */
@Serialize
class ProfiledPackagesRequestCommand(sessionId: String) : BlockingRequestCommand<ProfiledPackagesResponseCommand>(sessionId) {

    @UtilityConstructor
    private constructor() : this("")

    /**
     * Tells the blocking request which response class it waits for.
     */
    override fun getResponseClass() = ProfiledPackagesResponseCommand::class.java

}
