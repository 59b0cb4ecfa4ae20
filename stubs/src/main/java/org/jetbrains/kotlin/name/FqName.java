// Stand-in for the Kotlin plug-in's qualified name, which only the Kotlin plug-in of the IntelliJ IDEA host supplies.
package org.jetbrains.kotlin.name;

public final class FqName {
    private final String name;

    public FqName(String name) {
        this.name = name;
    }

    public String asString() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
