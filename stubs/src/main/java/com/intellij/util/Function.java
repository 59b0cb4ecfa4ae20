// Stand-in for the IDE's function callback, which only the IntelliJ IDEA host supplies.
package com.intellij.util;

public interface Function<Param, Result> {
    Result fun(Param param);
}
