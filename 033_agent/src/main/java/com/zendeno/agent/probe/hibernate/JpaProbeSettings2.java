/*
 * Holds four on/off switches (hibernate3, hibernate4, eclipseLink23 and openJpa21), each true by
 * default, and moves them between three forms. loadConfig reads them from a ConfigElement. onEnter
 * writes them as "true" or "false" attributes onto an XML Element, and onExit reads those
 * attributes back, so each flag uses the same key in both places. equals and hashCode compare only
 * the four flags.
 */
package com.zendeno.agent.probe.hibernate;

import java.io.IOException;

import org.jdom.Element;

import com.zendeno.agent.probe.ScriptedProbeBase;
import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;

public class JpaProbeSettings2 extends ScriptedProbeBase {

    /**
     * Each key is used by loadConfig, onEnter and onExit, so changing one changes what both the
     * config element and the XML element must contain.
     */
    private static final String HIBERNATE3_KEY = "hibernate3";
    private static final String HIBERNATE4_KEY = "hibernate4";
    private static final String ECLIPSELINK23_KEY = "eclipseLink23";
    private static final String OPENJPA21_KEY = "openJpa21";

    /**
     * The initial true matches the default used when a key is absent in loadConfig or onExit.
     */
    private boolean hibernate3Enabled = true;

    private boolean hibernate4Enabled = true;

    private boolean eclipseLink23Enabled = true;

    private boolean openJpa21Enabled = true;

    public boolean getOpenJpa21Enabled() {
        return openJpa21Enabled;
    }

    public void setOpenJpa21Enabled(boolean openJpa21Enabled) {
        this.openJpa21Enabled = openJpa21Enabled;
    }

    public boolean getHibernate3Enabled() {
        return hibernate3Enabled;
    }

    public void setHibernate3Enabled(boolean hibernate3Enabled) {
        this.hibernate3Enabled = hibernate3Enabled;
    }

    public boolean getHibernate4Enabled() {
        return hibernate4Enabled;
    }

    public void setHibernate4Enabled(boolean hibernate4Enabled) {
        this.hibernate4Enabled = hibernate4Enabled;
    }

    public boolean getEclipseLink23Enabled() {
        return eclipseLink23Enabled;
    }

    public void setEclipseLink23Enabled(boolean eclipseLink23Enabled) {
        this.eclipseLink23Enabled = eclipseLink23Enabled;
    }

    @Override
    public void loadConfig(ConfigElement configElement) throws IOException {
        // The base class loads its own settings first. Then each absent key yields true, so an
        // empty config enables all four flags.
        super.loadConfig(configElement);
        
        hibernate3Enabled = configElement.getBoolean(HIBERNATE3_KEY, true);
        hibernate4Enabled = configElement.getBoolean(HIBERNATE4_KEY, true);
        eclipseLink23Enabled = configElement.getBoolean(ECLIPSELINK23_KEY, true);
        openJpa21Enabled = configElement.getBoolean(OPENJPA21_KEY, true);
    }

    @Override
    public void onExit(Object translatedConfig) {
        // translatedConfig must be a JDOM Element, or the cast throws ClassCastException.
        Element xmlConfigElement = (Element) translatedConfig;
        // A missing attribute counts as "true". Boolean.valueOf accepts "true" in any letter case
        // and turns every other text, such as "yes" or "1", into false.
        hibernate3Enabled = Boolean.valueOf(xmlConfigElement.getAttributeValue(HIBERNATE3_KEY, "true")).booleanValue();
        hibernate4Enabled = Boolean.valueOf(xmlConfigElement.getAttributeValue(HIBERNATE4_KEY, "true")).booleanValue();
        eclipseLink23Enabled = Boolean.valueOf(xmlConfigElement.getAttributeValue(ECLIPSELINK23_KEY, "true")).booleanValue();
        openJpa21Enabled = Boolean.valueOf(xmlConfigElement.getAttributeValue(OPENJPA21_KEY, "true")).booleanValue();
    }

    @Override
    public void onEnter(Object translatedConfig) {
        Element xmlConfigElement = (Element) translatedConfig;

        // Every flag is written, so a later onExit on the same element restores the current
        // values.
        xmlConfigElement.setAttribute(HIBERNATE3_KEY, Boolean.toString(hibernate3Enabled));
        xmlConfigElement.setAttribute(HIBERNATE4_KEY, Boolean.toString(hibernate4Enabled));
        xmlConfigElement.setAttribute(ECLIPSELINK23_KEY, Boolean.toString(eclipseLink23Enabled));
        xmlConfigElement.setAttribute(OPENJPA21_KEY, Boolean.toString(openJpa21Enabled));
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        JpaProbeSettings2 that = (JpaProbeSettings2) o;

        if (eclipseLink23Enabled != that.eclipseLink23Enabled) return false;
        if (hibernate3Enabled != that.hibernate3Enabled) return false;
        if (hibernate4Enabled != that.hibernate4Enabled) return false;
        if (openJpa21Enabled != that.openJpa21Enabled) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Builds a base-31 hash from the four flags taken as 0 or 1; with all four true it is
        // ((1*31+1)*31+1)*31+1 = 30784.
        int result = hibernate3Enabled ? 1 : 0;
        result = 31 * result + (hibernate4Enabled ? 1 : 0);
        result = 31 * result + (eclipseLink23Enabled ? 1 : 0);
        result = 31 * result + (openJpa21Enabled ? 1 : 0);
        return result;
    }
}
