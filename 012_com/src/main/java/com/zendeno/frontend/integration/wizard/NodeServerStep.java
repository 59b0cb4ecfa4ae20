/*
 * Lets the user pick a node and then one of its application servers from two combo boxes whose
 * items wrap XML elements. The node list comes in through setNodeModel. Whenever it is set or a
 * node becomes selected, the server list is rebuilt from that node's element by the
 * WebSphere4Integration model. The next button is intercepted so that the wizard advances only
 * with a server that has an element.
 */
package com.zendeno.frontend.integration.wizard;

import com.zendeno.frontend.FrontendUtil;

import com.zendeno.frontend.integration.appserver.IntegrationItem;
import com.zendeno.frontend.integration.appserver.WizardDialog;
import com.zendeno.frontend.integration.wizard2.WebSphere4Integration;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.jdom.Element;

@SuppressWarnings({"HardCodedStringLiteral"})
public class NodeServerStep extends IntegrationItem implements ItemListener {

  private static final String className = NodeServerStep.class.getName();

  // Builds the server list for a node element; supplied by the caller of the constructor.
  private WebSphere4Integration wizardModel;

  private JComboBox nodeBox;
  private JComboBox serverBox;


  private static final String NOTE_TEXT =
          "Please choose the node and the application server as defined in the Websphere administration console to be modified for profiling.\n";

  public NodeServerStep(WizardDialog dialog, WebSphere4Integration wizardModel) {
    super(dialog, className);
    this.wizardModel = wizardModel;
    init();
  }

  public void actionPerformed(ActionEvent e) {
    // Validation applies only to the next button; every other action goes straight to the
    // superclass.
    if (e.getSource() == nextButton) {
      if (getSelectedServer() == null ||
              getSelectedServer().getElement() == null) {
        FrontendUtil.showMessage(getDialog(), "Please choose a valid Websphere server.", JOptionPane.ERROR_MESSAGE);
        return;
      }
    }
    super.actionPerformed(e);
  }

  public WebsphereItem getSelectedNode() {
    return (WebsphereItem) nodeBox.getSelectedItem();
  }

  public WebsphereItem getSelectedServer() {
    return (WebsphereItem) serverBox.getSelectedItem();
  }

  public void setNodeModel(DefaultComboBoxModel nodeModel) {
    nodeBox.setModel(nodeModel);
    // Servers are refreshed explicitly because swapping the model is not handled by the listener,
    // which reacts only to selection events.
    refreshServers();
  }

  public void itemStateChanged(ItemEvent e) {
    // Only SELECTED events count, so the DESELECTED event for the previous node does not trigger a
    // second refresh.
    if (e.getSource() == nodeBox && e.getStateChange() == ItemEvent.SELECTED) {
      refreshServers();
    }
  }

  public String getLabel() {
    return "Choose node and server";
  }

  @Override
  protected String getTitle() {
    return "Choose Websphere node and server";
  }

  @Override
  protected void initComponents() {
    super.initComponents();

    nodeBox = new JComboBox();
    serverBox = new JComboBox();
  }

  @Override
  protected void addListeners() {
    super.addListeners();

    // Only the node box is listened to; the server choice is read when needed through
    // getSelectedServer.
    nodeBox.addItemListener(this);
  }

  @Override
  protected void buildLayout(GridBagConstraints c) {

    addText(NOTE_TEXT, c);

    // Labels and boxes take one column each of the two given by getColumns; the width is set back
    // to 2 afterwards for full-width content.
    c.gridwidth = 1;
    addRow("Websphere node: ", nodeBox, c);
    addRow("Websphere server: ", serverBox, c);

    // restore width
    c.gridwidth = 2;
  }

  @Override
  protected int getColumns() {
    return 2;
  }

  // Places the label in column 0 at its natural size and the box in column 1 stretched
  // horizontally, then returns gridx to 0 and moves gridy down one row.
  private void addRow(String label, JComboBox box, GridBagConstraints c) {
    // first column
    c.weightx = 0.0;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.WEST;
    add(new JLabel(label), c);

    // second column
    c.gridx = 1;
    c.weightx = 1.0;
    c.fill = GridBagConstraints.HORIZONTAL;
    add(box, c);

    // restore column
    c.gridx = 0;

    // next line
    c.gridy++;
  }

  private void refreshServers() {
    WebsphereItem node = (WebsphereItem) nodeBox.getSelectedItem();
    // A node with no element clears the server list instead of asking the model for one.
    if (node.getElement() == null) {
      serverBox.removeAllItems();
    } else {
      serverBox.setModel(wizardModel.buildServerModel(node.getElement()));
    }
  }

  // Combo box item wrapping a JDOM element; the box displays the element's "name" attribute
  // through toString.
  public static class WebsphereItem {

    private Element element;

    public WebsphereItem(Element element) {
      this.element = element;
    }

    public Element getElement() {
      return element;
    }

    @Override
    public String toString() {
      return element.getAttributeValue("name");
    }
  }
}
