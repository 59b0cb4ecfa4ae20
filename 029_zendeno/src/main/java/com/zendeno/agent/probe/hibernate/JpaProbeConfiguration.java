/*
 * Holds the JPA probe's settings: one enable flag per persistence provider (Hibernate 3 and 4,
 * EclipseLink, OpenJPA) plus the criteria-normalization flag, each starting at its DEFAULT_
 * constant. read takes the flags from XML attributes after the superclass has read its own, load
 * pulls them from an opaque source, and store passes them out together with their defaults. In
 * read and load the current field value is passed as the fallback, so whatever was set earlier
 * survives a missing key. A second set of accessors reaches the same fields under shorter names,
 * and equality and hashing depend only on the five flags.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

public class JpaProbeConfiguration extends ProbeConfiguration {

    public static final boolean DEFAULT_HIBERNATE3 = true;
    public static final boolean DEFAULT_HIBERNATE4 = true;
    public static final boolean DEFAULT_ECLIPSELINK23 = true;
    public static final boolean DEFAULT_OPENJPA21 = true;
    /**
     * Overridden in JpaProbe whenever the zendeno.normalizeCriteria system property is set.
     */
    public static final boolean DEFAULT_NORMALIZE_CRITERIA = true;

    /**
     * These keys are shared by read, load and store, so renaming one changes the XML attribute and
     * the stored setting name together.
     */
    private static final String HIBERNATE3_KEY = "hibernate3";
    private static final String HIBERNATE4_KEY = "hibernate4";
    private static final String ECLIPSELINK23_KEY = "eclipseLink23";
    private static final String OPENJPA21_KEY = "openJpa21";
    private static final String NORMALIZE_CRITERIA_KEY = "normalizeCriteria";

    /**
     * Fields start at the defaults, so a fresh instance reports the DEFAULT_ values until read,
     * load or a setter changes them.
     */
    private boolean hibernate3Enabled = DEFAULT_HIBERNATE3;
    private boolean hibernate4Enabled = DEFAULT_HIBERNATE4;
    private boolean eclipseLink23Enabled = DEFAULT_ECLIPSELINK23;
    private boolean openJpa21Enabled = DEFAULT_OPENJPA21;
    private boolean normalizeCriteriaEnabled = DEFAULT_NORMALIZE_CRITERIA;

    public boolean isOpenJpa21Enabled() {
        return openJpa21Enabled;
    }

    public void setOpenJpa21Enabled(boolean openJpa21Enabled) {
        this.openJpa21Enabled = openJpa21Enabled;
    }

    public boolean isHibernate3Enabled() {
        return hibernate3Enabled;
    }

    public void setHibernate3Enabled(boolean hibernate3Enabled) {
        this.hibernate3Enabled = hibernate3Enabled;
    }

    public boolean isHibernate4Enabled() {
        return hibernate4Enabled;
    }

    public void setHibernate4Enabled(boolean hibernate4Enabled) {
        this.hibernate4Enabled = hibernate4Enabled;
    }

    public boolean isEclipseLink23Enabled() {
        return eclipseLink23Enabled;
    }

    public void setEclipseLink23Enabled(boolean eclipseLink23Enabled) {
        this.eclipseLink23Enabled = eclipseLink23Enabled;
    }

    public boolean isNormalizeCriteriaEnabled() {
        return normalizeCriteriaEnabled;
    }

    public void setNormalizeCriteriaEnabled(boolean normalizeCriteriaEnabled) {
        this.normalizeCriteriaEnabled = normalizeCriteriaEnabled;
    }

    // the provider flags under the names of the settings panel
    public boolean isHibernate3() {
        return isHibernate3Enabled();
    }

    public void setHibernate3(boolean enabled) {
        setHibernate3Enabled(enabled);
    }

    public boolean isHibernate4() {
        return isHibernate4Enabled();
    }

    public void setHibernate4(boolean enabled) {
        setHibernate4Enabled(enabled);
    }

    /**
     * The unversioned EclipseLink and OpenJPA accessors map onto the 23 and 21 flags, so both
     * accessor pairs read and write the same fields.
     */
    public boolean isEclipseLink() {
        return isEclipseLink23Enabled();
    }

    public void setEclipseLink(boolean enabled) {
        setEclipseLink23Enabled(enabled);
    }

    public boolean isOpenJpa() {
        return isOpenJpa21Enabled();
    }

    public void setOpenJpa(boolean enabled) {
        setOpenJpa21Enabled(enabled);
    }

    @Override
    public void read(XMLElement element) throws IOException {
        // The superclass is read first; each attribute then falls back to the field's current
        // value, so an element without openJpa21 leaves openJpa21Enabled as it was.
        super.read(element);
        hibernate3Enabled = element.getBooleanAttribute(HIBERNATE3_KEY, hibernate3Enabled);
        hibernate4Enabled = element.getBooleanAttribute(HIBERNATE4_KEY, hibernate4Enabled);
        eclipseLink23Enabled = element.getBooleanAttribute(ECLIPSELINK23_KEY, eclipseLink23Enabled);
        openJpa21Enabled = element.getBooleanAttribute(OPENJPA21_KEY, openJpa21Enabled);
        normalizeCriteriaEnabled = element.getBooleanAttribute(NORMALIZE_CRITERIA_KEY, normalizeCriteriaEnabled);
    }

    @Override
    public void load(Object source) {
        // Each flag's current value is passed to loadBoolean as the fallback, so what load yields
        // for an absent key depends on the values already held.
        hibernate3Enabled = loadBoolean(source, HIBERNATE3_KEY, hibernate3Enabled);
        hibernate4Enabled = loadBoolean(source, HIBERNATE4_KEY, hibernate4Enabled);
        eclipseLink23Enabled = loadBoolean(source, ECLIPSELINK23_KEY, eclipseLink23Enabled);
        openJpa21Enabled = loadBoolean(source, OPENJPA21_KEY, openJpa21Enabled);
        normalizeCriteriaEnabled = loadBoolean(source, NORMALIZE_CRITERIA_KEY, normalizeCriteriaEnabled);
    }

    @Override
    public void store(Object target) {
        // Every value is handed to storeBoolean with its matching DEFAULT_ constant; all five
        // defaults are true.
        storeBoolean(target, HIBERNATE3_KEY, hibernate3Enabled, DEFAULT_HIBERNATE3);
        storeBoolean(target, HIBERNATE4_KEY, hibernate4Enabled, DEFAULT_HIBERNATE4);
        storeBoolean(target, ECLIPSELINK23_KEY, eclipseLink23Enabled, DEFAULT_ECLIPSELINK23);
        storeBoolean(target, OPENJPA21_KEY, openJpa21Enabled, DEFAULT_OPENJPA21);
        storeBoolean(target, NORMALIZE_CRITERIA_KEY, normalizeCriteriaEnabled, DEFAULT_NORMALIZE_CRITERIA);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing exact classes means an instance of a subclass is never equal to a plain
        // JpaProbeConfiguration, even with identical flags.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        JpaProbeConfiguration that = (JpaProbeConfiguration) o;

        // Only the five flags take part; nothing held by ProbeConfiguration is compared, which
        // keeps equals consistent with hashCode below.
        if (eclipseLink23Enabled != that.eclipseLink23Enabled) {
            return false;
        }
        if (hibernate3Enabled != that.hibernate3Enabled) {
            return false;
        }
        if (hibernate4Enabled != that.hibernate4Enabled) {
            return false;
        }
        if (openJpa21Enabled != that.openJpa21Enabled) {
            return false;
        }
        if (normalizeCriteriaEnabled != that.normalizeCriteriaEnabled) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Each flag adds 0 or 1 to a base-31 polynomial; with all five true the result is 31^4 +
        // 31^3 + 31^2 + 31 + 1 = 954305.
        int result = hibernate3Enabled ? 1 : 0;
        result = 31 * result + (hibernate4Enabled ? 1 : 0);
        result = 31 * result + (eclipseLink23Enabled ? 1 : 0);
        result = 31 * result + (openJpa21Enabled ? 1 : 0);
        result = 31 * result + (normalizeCriteriaEnabled ? 1 : 0);
        return result;
    }
}
