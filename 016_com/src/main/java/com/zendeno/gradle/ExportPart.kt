/*
 * Holds one export entry: its name, output file path and options.
 */
package com.zendeno.gradle

class ExportPart(val name: String, val file: String, val options: Map<String, String>)
