/*
 * Collects named views as ExportPart entries, whose filters default to an empty map.
 */
package com.zendeno.gradle

open class ViewContainer : ExportPartContainer() {
    @JvmOverloads
    fun view(name: String, file: String, filters: Map<String, String> = mapOf()) {
        exportParts.add(ExportPart(name, file, filters))
    }
}
