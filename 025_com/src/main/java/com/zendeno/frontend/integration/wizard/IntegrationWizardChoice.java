/*
 * An entry in the wizard chooser: a display name plus one or more server versions, one of which is
 * currently selected. The static create factory builds a list-backed entry that groups several
 * versions under one name. Entries sort case-insensitively by name through compareTo.
 */
package com.zendeno.frontend.integration.wizard;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.integration.core.ServerVersion;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.Icon;

public abstract class IntegrationWizardChoice implements Comparable
{
    public static final Icon SERVER_ICON = DialogUtil.loadIcon("integration_server_16.png");

    private String name;

    public static IntegrationWizardChoice create(String name, ServerVersion... version) {

        // Null versions are dropped, so create("X", a, null, b) yields versions [a, b] with a
        // preselected. At least one non-null version is required, because the constructor reads
        // element 0.
        final List<ServerVersion> versions = Arrays.stream(version).filter(Objects::nonNull).collect(Collectors.toList());

        return new ListBackedChoice(name,  versions);
    }

    public IntegrationWizardChoice(String name)
    {
        this.name = name;
    }

    public abstract List<ServerVersion> getVersions();

    public abstract ServerVersion getSelected();

    protected abstract void setSelected(ServerVersion version);

    public String getName()
    {
        return name;
    }

    @Override
    public String toString()
    {
        return name;
    }

    public Icon getIcon()
    {
        return SERVER_ICON;
    }

    public int compareByName(IntegrationWizardChoice other)
    {
        // Locale.ROOT keeps lower-casing independent of the user's locale, so "JBoss" sorts before
        // "resin" on every system.
        return name.toLowerCase(Locale.ROOT).compareTo(other.name.toLowerCase(Locale.ROOT));
    }

    public void selectById(final int id) {

        // Only the first version with a matching id is selected. An unknown id leaves the current
        // selection unchanged.
        getVersions().stream()
                     .filter(version -> version.getId() == id)
                     .findFirst()
                     .ifPresent(version -> setSelected(version));
    }

    private static class ListBackedChoice extends IntegrationWizardChoice {

        private List<ServerVersion> versions;

        private ServerVersion selected;

        public ListBackedChoice(final String name, final List<ServerVersion> versions) {

            super(name);
            this.versions = versions;
            this.selected = versions.get(0);
        }

        @Override
        public List<ServerVersion> getVersions() {

            return versions;
        }

        @Override
        public ServerVersion getSelected() {

            return selected;
        }

        @Override
        protected void setSelected(final ServerVersion version) {

            this.selected = version;
        }

        @Override
        public int compareTo(final Object obj) {

            return super.compareByName((IntegrationWizardChoice) obj);
        }
    }

    @Override
    public int compareTo(Object obj) {

        // Because of the cast, comparing with anything other than an IntegrationWizardChoice
        // throws ClassCastException.
        return compareByName((IntegrationWizardChoice) obj);
    }
}
