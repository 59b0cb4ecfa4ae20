// Stand-in for the IDE's look-and-feel listener, which only the IntelliJ IDEA host supplies.
package com.intellij.ide.ui;

public interface LafManagerListener {
    void lookAndFeelChanged(LafManager source);
}
