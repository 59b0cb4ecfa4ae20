/*
 * Answer to a profiled packages request, linked to it by requestId and carrying the package names.
 */
package com.zendeno.integrations.commands

/**
 * Response data structure to [ProfiledPackagesRequestCommand].
 */
@Serialize
class ProfiledPackagesResponseCommand(requestId: Int,
                                      @Serialize val profiledPackages: List<String>) : ResponseCommand(requestId) {

    /**
     * Serializer constructor with request id 0 and no packages.
     */
    @UtilityConstructor
    private constructor() : this(0, emptyList())

}
