package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.ScriptedProbeBase;
import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;

import java.io.IOException;

import org.jdom.Element;

/**
 * Settings of the built-in persistence (JPA) probe: which JPA providers are instrumented. Every
 * provider is enabled unless the config switches it off; the attribute names are those of
 * JpaSettings.
 */
public class PersistenceProbe extends ScriptedProbeBase {

    private static final String HIBERNATE3 = "hibernate3";
    private static final String HIBERNATE4 = "hibernate4";
    private static final String ECLIPSE_LINK = "eclipseLink23";
    private static final String OPEN_JPA = "openJpa21";

    private boolean hibernate3 = true;
    private boolean hibernate4 = true;
    private boolean eclipseLink = true;
    private boolean openJpa = true;

    public boolean isHibernate3() {
        return hibernate3;
    }

    public void setHibernate3(boolean hibernate3) {
        this.hibernate3 = hibernate3;
    }

    public boolean isHibernate4() {
        return hibernate4;
    }

    public void setHibernate4(boolean hibernate4) {
        this.hibernate4 = hibernate4;
    }

    public boolean isEclipseLink() {
        return eclipseLink;
    }

    public void setEclipseLink(boolean eclipseLink) {
        this.eclipseLink = eclipseLink;
    }

    public boolean isOpenJpa() {
        return openJpa;
    }

    public void setOpenJpa(boolean openJpa) {
        this.openJpa = openJpa;
    }

    public void loadConfig(ConfigElement configElement) throws IOException {
        super.loadConfig(configElement);
        hibernate3 = configElement.getBoolean(HIBERNATE3, true);
        hibernate4 = configElement.getBoolean(HIBERNATE4, true);
        eclipseLink = configElement.getBoolean(ECLIPSE_LINK, true);
        openJpa = configElement.getBoolean(OPEN_JPA, true);
    }

    public void onExit(Object data) {
        Element element = (Element) data;
        hibernate3 = Boolean.valueOf(element.getAttributeValue(HIBERNATE3, "true"));
        hibernate4 = Boolean.valueOf(element.getAttributeValue(HIBERNATE4, "true"));
        eclipseLink = Boolean.valueOf(element.getAttributeValue(ECLIPSE_LINK, "true"));
        openJpa = Boolean.valueOf(element.getAttributeValue(OPEN_JPA, "true"));
    }

    public void onEnter(Object data) {
        Element element = (Element) data;
        element.setAttribute(HIBERNATE3, Boolean.toString(hibernate3));
        element.setAttribute(HIBERNATE4, Boolean.toString(hibernate4));
        element.setAttribute(ECLIPSE_LINK, Boolean.toString(eclipseLink));
        element.setAttribute(OPEN_JPA, Boolean.toString(openJpa));
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PersistenceProbe that = (PersistenceProbe) o;
        return hibernate3 == that.hibernate3 && hibernate4 == that.hibernate4
                && eclipseLink == that.eclipseLink && openJpa == that.openJpa;
    }

    public int hashCode() {
        int result = hibernate3 ? 1 : 0;
        result = 31 * result + (hibernate4 ? 1 : 0);
        result = 31 * result + (eclipseLink ? 1 : 0);
        result = 31 * result + (openJpa ? 1 : 0);
        return result;
    }
}
