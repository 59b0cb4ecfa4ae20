/*
 * Holds four enable switches, for hibernate3, hibernate4, eclipseLink23 and openJpa21, each true
 * by default. readSettings loads them from XML attributes after the base class has read its own,
 * and readFrom and writeTo copy them from and to another object as string properties under the
 * same names. equals and hashCode use only these four flags, so state inherited from Probe2 plays
 * no part in them.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.Probe2;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

public class JpaSettings extends Probe2
{
    /**
     * These key strings must match the literal attribute names used in readSettings, readFrom and writeTo.
     */
    private static final String HIBERNATE3_KEY = "hibernate3";
    private static final String HIBERNATE4_KEY = "hibernate4";
    private static final String ECLIPSELINK23_KEY = "eclipseLink23";
    private static final String OPENJPA21_KEY = "openJpa21";
    /**
     * Each flag starts true, and every read below also falls back to true, so a setting that is
     * never supplied stays enabled.
     */
    private boolean hibernate3Enabled = true;
    private boolean hibernate4Enabled = true;
    private boolean eclipseLink23Enabled = true;
    private boolean openJpa21Enabled = true;

    public JpaSettings()
    {
    }

    public boolean getOpenJpa21Enabled()
    {
        return openJpa21Enabled;
    }

    public void setOpenJpa21Enabled(boolean value)
    {
        openJpa21Enabled = value;
    }

    public boolean getHibernate3Enabled()
    {
        return hibernate3Enabled;
    }

    public void setHibernate3Enabled(boolean value)
    {
        hibernate3Enabled = value;
    }

    public boolean getHibernate4Enabled()
    {
        return hibernate4Enabled;
    }

    public void setHibernate4Enabled(boolean value)
    {
        hibernate4Enabled = value;
    }

    public boolean getEclipseLink23Enabled()
    {
        return eclipseLink23Enabled;
    }

    public void setEclipseLink23Enabled(boolean value)
    {
        eclipseLink23Enabled = value;
    }

    @Override
    public void readSettings(XMLElement xmlElement)
        throws IOException
    {
        super.readSettings(xmlElement);
        // true is passed as each attribute's fallback, matching the field defaults.
        hibernate3Enabled = xmlElement.getBooleanAttribute("hibernate3", true);
        hibernate4Enabled = xmlElement.getBooleanAttribute("hibernate4", true);
        eclipseLink23Enabled = xmlElement.getBooleanAttribute("eclipseLink23", true);
        openJpa21Enabled = xmlElement.getBooleanAttribute("openJpa21", true);
    }

    @Override
    public void readFrom(Object obj)
    {
        // Boolean.parseBoolean yields true only for "true" in any letter case, so a stored "yes"
        // or "1" turns the flag off, while an absent property takes the "true" fallback; unlike
        // readSettings, the base class is not called first.
        hibernate3Enabled = Boolean.parseBoolean(getProperty(obj, "hibernate3", "true"));
        hibernate4Enabled = Boolean.parseBoolean(getProperty(obj, "hibernate4", "true"));
        eclipseLink23Enabled = Boolean.parseBoolean(getProperty(obj, "eclipseLink23", "true"));
        openJpa21Enabled = Boolean.parseBoolean(getProperty(obj, "openJpa21", "true"));
    }

    @Override
    public void writeTo(Object obj)
    {
        // Values are written as "true" or "false" so that readFrom reads them back unchanged.
        setProperty(obj, "hibernate3", Boolean.toString(hibernate3Enabled));
        setProperty(obj, "hibernate4", Boolean.toString(hibernate4Enabled));
        setProperty(obj, "eclipseLink23", Boolean.toString(eclipseLink23Enabled));
        setProperty(obj, "openJpa21", Boolean.toString(openJpa21Enabled));
    }

    @Override
    public boolean equals(Object aThat)
    {
        if(this == aThat)
            return true;
        // Requires the exact same class, so a subclass instance never equals a plain JpaSettings
        // even when the flags match.
        if(aThat == null || getClass() != aThat.getClass())
            return false;
        JpaSettings other = (JpaSettings)aThat;
        if(eclipseLink23Enabled != other.eclipseLink23Enabled)
            return false;
        if(hibernate3Enabled != other.hibernate3Enabled)
            return false;
        if(hibernate4Enabled != other.hibernate4Enabled)
            return false;
        if(openJpa21Enabled != other.openJpa21Enabled)
            return false;
        return true;
    }

    @Override
    public int hashCode()
    {
        int result = 0;
        // Folds the flags in base 31 in a fixed order: all four true gives ((1*31+1)*31+1)*31+1 =
        // 30784, and all false gives 0.
        result = 31 * result + (hibernate3Enabled ? 1 : 0);
        result = 31 * result + (hibernate4Enabled ? 1 : 0);
        result = 31 * result + (eclipseLink23Enabled ? 1 : 0);
        result = 31 * result + (openJpa21Enabled ? 1 : 0);
        return result;
    }
}
