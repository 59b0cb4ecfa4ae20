// Stand-in for the IDE's gutter marker provider with settings options, which only the IntelliJ IDEA host supplies.
package com.intellij.codeInsight.daemon;

public abstract class LineMarkerProviderDescriptor extends GutterIconDescriptor implements LineMarkerProvider {
}
