/*
 * A JfrProbe that changes nothing except reporting the FILE category as its type.
 */
package com.zendeno.core.io

class FileProbe : JfrProbe() {

    override val type = EventCategory.FILE
}
