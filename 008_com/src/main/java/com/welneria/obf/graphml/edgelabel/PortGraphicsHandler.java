/*
 * Reads a port's graphics element. The required configuration attribute is applied to the port. If
 * the port rejects it, a ConfigurationHandler from the parse context may configure the port
 * instead. The optional selected flag is then set.
 */
package com.welneria.obf.graphml.edgelabel;

import com.welneria.obf.diagram.NodePort;
import com.welneria.obf.graphml.input.ParseContext;
import com.welneria.obf.graphml.input.ParseException2;

import org.w3c.dom.Node;

public class PortGraphicsHandler extends TypedElementSerializer {

  public String getYfilesType() {
    return "portgraphics"; //$NON-NLS-1$
  }

  public void parseRealizer(NodePort port, Node portGraphics, ParseContext context) throws ParseException2 {
    final Node cfg = portGraphics.getAttributes().getNamedItem("configuration"); //$NON-NLS-1$
    if(cfg == null) {
      // A missing configuration attribute aborts parsing before the port is changed.
      throw new ParseException2("Missing attribute configuration for element Graphics."); //$NON-NLS-1$
    } else {
      try {
        port.setConfiguration(cfg.getNodeValue());
      } catch(IllegalArgumentException e) {
        final ConfigurationHandler cfgCreator = (ConfigurationHandler) context.getContext(ConfigurationHandler.class);
        if(cfgCreator != null) {
          cfgCreator.configure(port, portGraphics, context);
        } else {
          throw new ParseException2("Unknown configuration " + cfg.getNodeValue(), e); //$NON-NLS-1$
        }
      }
    }

    Node selected = portGraphics.getAttributes().getNamedItem("selected"); //$NON-NLS-1$
    if(selected != null) {
      // Boolean.valueOf gives true only for "true", ignoring case, so any other text sets the port
      // unselected.
      port.setSelected(Boolean.valueOf(selected.getNodeValue()));
    }
  }

  /**
   * Callback interface for handling unknown configurations that appear in a graphml input file.
   */
   public interface ConfigurationHandler {
    void configure(NodePort port, Node config, ParseContext context);
  }

}
