// Stand-in for the IDE's external process command line, which only the IntelliJ IDEA host supplies.
package com.intellij.execution.configurations;

import java.util.ArrayList;
import java.util.List;

public class GeneralCommandLine {
    public enum ParentEnvironmentType { NONE, SYSTEM, CONSOLE }

    private String exePath;
    private final List<String> parameters = new ArrayList<>();
    private ParentEnvironmentType parentEnvironmentType = ParentEnvironmentType.CONSOLE;

    public GeneralCommandLine withParentEnvironmentType(ParentEnvironmentType type) {
        parentEnvironmentType = type;
        return this;
    }

    public ParentEnvironmentType getParentEnvironmentType() {
        return parentEnvironmentType;
    }

    public String getExePath() {
        return exePath;
    }

    public void setExePath(String exePath) {
        this.exePath = exePath;
    }

    public void addParameter(String parameter) {
        parameters.add(parameter);
    }

    public List<String> getCommandLineList() {
        List<String> list = new ArrayList<>();
        list.add(exePath);
        list.addAll(parameters);
        return list;
    }
}
