package com.zendeno.cli;

import java.util.Objects;

/**
 * One command-line option as the help output lists it: "-name" or "-name=valueName", followed by
 * its description, which may span several lines separated by "\n". Two options are equal when
 * name, value name and description are all equal, so help printers can tell an option that was
 * redefined from one that was kept.
 */
public class CliOption {
    private final String name;
    private final String valueName;
    private final String description;

    /**
     * An option without a value, for example a flag.
     */
    public CliOption(String name, String description) {
        this(name, null, description);
    }

    public CliOption(String name, String valueName, String description) {
        this.name = name;
        this.valueName = valueName;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    /**
     * The placeholder or the choices shown after "=", such as "true|false"; null for an option
     * without a value.
     */
    public String getValueName() {
        return valueName;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Every option made by these constructors is listed in the help.
     */
    public boolean isHidden() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CliOption)) {
            return false;
        }
        CliOption other = (CliOption) o;
        return Objects.equals(name, other.name) && Objects.equals(valueName, other.valueName)
                && Objects.equals(description, other.description);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, valueName, description);
    }
}
