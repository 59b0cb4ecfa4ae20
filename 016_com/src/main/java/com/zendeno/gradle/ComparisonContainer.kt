package com.zendeno.gradle

open class ComparisonContainer : ExportPartContainer() {

    /**
     * Adds a comparison to the export.
     * Can be configured multiple times to have multiple comparisons in one export.
     *
     * @param name name of the comparison
     * @param file name of the output file
     * @param options options for this comparison
     */
    @JvmOverloads
    fun comparison(
        name: String,
        file: String,
        options: Map<String, String> = emptyMap()
    ) {
        // Parts are appended in call order, and a duplicate name adds a second entry instead of
        // overwriting the first.
        exportParts.add(ExportPart(name, file, options))
    }
}
