// Stand-in for the IDE's structure view builder, which only the IntelliJ IDEA host supplies.
package com.intellij.ide.structureView;

public interface StructureViewBuilder {
}
