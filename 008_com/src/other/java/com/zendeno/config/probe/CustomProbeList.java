/*
 * Configuration node holding a list of custom probes and carrying it through XML, with one child
 * element per probe after the base ConfigNode data.
 */
package com.zendeno.config.probe;

import com.zendeno.model.ConfigNode;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class CustomProbeList extends ConfigNode {
    private List<CustomProbe> customProbes = new ArrayList<CustomProbe>();

    public List<CustomProbe> getCustomProbes() {
        return customProbes;
    }

    public void setCustomProbes(List<CustomProbe> customProbes) {
        // Keeps the given list reference without copying it.
        this.customProbes = customProbes;
    }

    @Override
    public void writeXml(Element element) {
        super.writeXml(element);

        for (CustomProbe customProbe : customProbes) {
            Element customProbeElement = new Element("customProbe");
            customProbe.writeXml(customProbeElement);
            element.addContent(customProbeElement);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void readXml(Element element) {
        super.readXml(element);

        customProbes.clear();
        // getChildren() with no name returns every child, so each child element becomes a new
        // CustomProbe whatever its name.
        for (Element customProbeElement : (List<Element>) element.getChildren()) {
            CustomProbe customProbe = new CustomProbe();
            customProbe.readXml(customProbeElement);
            customProbes.add(customProbe);
        }
    }

}
