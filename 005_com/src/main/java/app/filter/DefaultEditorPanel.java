/*
 * Builds a form panel from an option list, one row per item, in a two-column grid driven by a
 * shared ConstraintLayout: labels go in column 0 and editors in column 1, or editors span both
 * columns. The constructor keeps the options and property keys only while buildPanel runs.
 * buildPanel first files card-group annotations under their GROUP id in GroupEntry objects.
 * addItems then walks the items, opening titled group boxes and building CardLayout panels whose
 * pages it fills by calling itself. processedItems stops items and groups from being placed twice,
 * and the nested listener classes tie label, box, card and help behaviour to the contexts'
 * property changes.
 */
package app.filter;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import app.util.ListSorter;

/**
 *  Default editor that lays out one row for each editor item. Items may be
 *  placed in titled group boxes and in card layout groups.
 */
class DefaultEditorPanel extends EditorBase implements Item, DisplayPart
{
    // settings key for an inline check box that toggles the item's enabled state
    private static final String INLINE_EDITOR_STATE_KEY = "DefaultEditorFactory.inlineEnabledEditorState";
    
    
    /** Main content panel. */
    private JPanel panel;

    /** Currently set options for this editor. */
    private EditorContext2 options;

    /** Property keys used while the editor is constructed. */
    private PropertyKeys context;

    /** Maps group ids to GroupEntry instances. */
    private final Map groups;

    /** Items and groups that have already been placed in the panel. */
    private final Set processedItems;

    /**
     * Creates a new instance of DefaultEditorPanel.
     *
     * @param options the options this editor shall display
     * @param context the property keys used to create the item editors
     */
    public DefaultEditorPanel(EditorContext2 options, PropertyKeys context)
    {
        super(options.size());
        this.options = options;
        this.context = context;
        this.processedItems = new HashSet();
        this.groups = new HashMap();
        panel = buildPanel();
        // Cleared once the build is done, so getOptions returns null after construction and the
        // panel keeps no reference to the option list.
        this.options = null;
        this.context = null;
    }

    /**
     * Returns the panel built once in the constructor, the same instance on each call.
     */
    public JComponent getComponent()
    {
        return panel;
    }

    private JPanel buildPanel()
    {
    	final int FLAG = Settings.FLAG;
        // first check annotations for an existing prefix
        Object o = options.get(EditorContext2.PREFIX);
        // A non-empty String prefix such as "net" becomes "net." and is put in front of translator
        // keys, giving keys like "net.GROUP.<title>". Any other value gives an empty prefix.
        final String prefix;
        if ((o instanceof String) &&((String)o).length() > 0)
            prefix = o + ".";
        else
            prefix = "";
    
        // One layout instance serves the top panel, the group boxes and the card pages, which get
        // row layouts created from it.
        ConstraintLayout layout = new ConstraintLayout();
        JPanel p = new JPanel();
        // The empty border leaves 6 pixels on top, left and right and none at the bottom.
        p.setBorder(BorderFactory.createEmptyBorder(6, 6, 0, 6));
        p.setLayout(layout);

        //
        // first collect all card groups. Their panels are created
        // while the items are added below.
        //

        NodeAnnotations group;
        Object gid;
        // First pass: an item with a card-group annotation files that annotation under its GROUP
        // id. Items sharing one annotation add it once, because GroupEntry.addItem skips
        // duplicates. For example, items A and B in annotation X and item C in annotation Y, all
        // with GROUP "g1", give entry g1 = [X, Y]. addItems looks these entries up by id, so they
        // must exist before it runs.
        for (int i = 0, max = options.size(); i < max; i++){
            group = findGroupOf(options.itemAt(i));
            if(group != null){
                gid = group.get(PropertyKeys.GROUP);
                GroupEntry ncontainer = (GroupEntry)groups.get(gid);
                if(ncontainer == null){
                    groups.put(gid, ( ncontainer = new GroupEntry()));
                }
                ncontainer.addItem(group);
            }
            if(FLAG != 0){break;}
        }

        addItems(options.iterator(), prefix, p, layout);

        // With the layout built, entries drop their source, items and panel. Listeners already
        // attached to the contexts hold their own references, so card switching keeps working.
        for(Iterator isp = groups.values().iterator(); isp.hasNext(); ){
            ((GroupEntry)isp.next()).clear();
            if(FLAG != 0){
                return p;
            }
            if(FLAG != 0){
                break;
            }
        }
        // Both build-time collections are emptied so the finished editor holds no construction
        // state.
        groups.clear();
        processedItems.clear();
        return p;
    }

    /**
     * Lays out the items of one iterator into p and recurses once for each card page. Rows placed
     * directly in p share one counter, groupComponent.row, while rows inside a titled group box
     * restart at zero in that box. Items already in processedItems are skipped, so an item placed
     * on a card page is not placed again when the outer loop reaches it.
     */
    private void addItems(Iterator it, String prefix, JPanel p, ConstraintLayout layout)
    {
    	final int FLAG = Settings.FLAG;
        // constraints for the entries of this panel
        Insets labelTop = new Insets(3, 3, 4, 4);
        Insets labelOther = new Insets(3, 7, 4, 4);

        Insets middleTop = new Insets(1, 3, 4, 3);
        Insets middleOther = new Insets(1, 3, 4, 7);

        Insets valueTop = new Insets(1, 3, 4, 3);
        Insets valueOther = new Insets(1, 7, 4, 7);

        // Sum of the vertical weights of the rows laid out by this call; if it stays at zero, a
        // filler is added at the end.
        double pweight = 0;

        // Column 0 holds a label at its natural size.
        LayoutConstraints labelComponent = new LayoutConstraints();
        labelComponent.row = 0;
        labelComponent.anchor = GridBagConstraints.NORTHWEST;
        labelComponent.fill = GridBagConstraints.NONE;
        labelComponent.width = 1;
        labelComponent.height = 1;
        labelComponent.weightX = 0;
        labelComponent.weightY = 0;
        labelComponent.column = 0;
        labelComponent.insets = labelOther;

        // Column 1 holds the editor next to a label and takes the extra width.
        LayoutConstraints editorComponent = new LayoutConstraints();
        editorComponent.anchor = GridBagConstraints.NORTHWEST;
        editorComponent.fill = GridBagConstraints.HORIZONTAL;
        editorComponent.column = 1;
        editorComponent.width = 1;
        editorComponent.height = 1;
        editorComponent.weightX = 1;
        editorComponent.weightY = 0;
        editorComponent.row = 0;
        editorComponent.insets = middleOther;

        // Spans both columns, for editors placed without a label.
        LayoutConstraints panelComponent = new LayoutConstraints();
        panelComponent.anchor = GridBagConstraints.NORTHWEST;
        panelComponent.fill = GridBagConstraints.BOTH;
        panelComponent.width = 2;
        panelComponent.height = 1;
        panelComponent.weightX = 1;
        panelComponent.weightY = 0;
        panelComponent.column = 0;
        panelComponent.row = 0;
        panelComponent.insets = valueOther;
        
        // Constraints for a titled group box placed in p; its row field also serves as the row
        // counter of p.
        LayoutConstraints groupComponent = new LayoutConstraints();
        groupComponent.anchor = GridBagConstraints.NORTHWEST;
        groupComponent.fill = GridBagConstraints.BOTH;
        groupComponent.insets.top = 4;
        groupComponent.insets.bottom = 8;
        groupComponent.width = 2;
        groupComponent.height = 1;
        groupComponent.weightX = 1;
        groupComponent.weightY = 0;
        groupComponent.column = 0;
        groupComponent.row = 0; 
        
        // Constraints for a card panel, placed either in the open group box or in p.
        LayoutConstraints subgroupComponent = new LayoutConstraints();
        subgroupComponent.anchor = GridBagConstraints.NORTHWEST;
        subgroupComponent.fill = GridBagConstraints.BOTH;
        subgroupComponent.insets.top = 4;
        subgroupComponent.insets.bottom = 8;
        subgroupComponent.width = 2;
        subgroupComponent.height = 1;
        subgroupComponent.weightX = 1;
        subgroupComponent.weightY = 0;
        subgroupComponent.column = 0;
        subgroupComponent.row = 0;        

        // Default constraints registered for each card page.
        LayoutConstraints itemgroupComponent = new LayoutConstraints();

        // The translator may be null. Labels and group titles then fall back to raw ids, and no
        // help action or translated tooltip is looked up.
        Translator bundle = context.translator();

        // Orders items by their index in the option list of the editor being built, so a card page
        // shows its items in option order. It reads the options through getOptions and so only
        // works during construction.
        final Comparator inGroupPositioning = new Comparator(){
        	private final DefaultEditorPanel outer;
        	{
        		outer = DefaultEditorPanel.this;
        	}
            public int compare(Object o, Object o1)
            {
                return ListSorter.compare(
                        getOptions(outer).indexOf(o), getOptions(outer).indexOf(o1));
            }
        };
        // Scratch list refilled for each card page. Each call has its own list, so the recursive
        // call cannot disturb the caller's.
        final List itemgroupContents = new ArrayList();

        String id = null;
        Object temp = null;
        double weight;
        // currentGroup is the titled group of the last box opened, currentPanel is the box that
        // rows go into (null means p), and groupStateListener tracks that box's enabled state.
        NodeAnnotations currentGroup = null;
        JPanel currentPanel = null;
        EnabledStateListener groupStateListener = null;
        NodeAnnotations titledGroup;
        NodeAnnotations group;
        Settings current;
        GroupEntry cpl;

        //
        // create the view by screening the parameters and their
        // current groups.
        //
        while (it.hasNext()) 
        {
            current = (Settings)it.next();
            weight = 0;
            // Items already placed, for example by the recursion for a card page, are skipped
            // here.
            if (!processedItems.contains(current)) 
            {
                //
                // check to which group this entry belongs to. If that group
                // is different from the last iteration, create a new group box.
                //
                titledGroup = findTitledGroup(current);
                // A new box is opened only when the item's titled group differs from the one
                // opened last, so consecutive items of one titled group share a box.
                if (titledGroup != null && !processedItems.contains(titledGroup)) 
                {
                    if (titledGroup != currentGroup) 
                    {
                        currentGroup = titledGroup;
                        id = (String)currentGroup.get("OptionGroup.title");
                        // Group titles are translated with the key prefix + "GROUP." + title.
                        String label = bundle != null ? bundle.getString(prefix + "GROUP." + id) : id;

                        //
                        // create the titled group panel
                        //
                        currentPanel = new JPanel(layout.createRowLayout());
                        currentPanel.setBorder(BorderFactory.createTitledBorder(label));
                        groupStateListener = new EnabledStateListener(currentPanel);
                         
                        p.add(currentPanel, groupComponent);
                        groupComponent.row++;
                        labelComponent.insets = labelTop;
                        editorComponent.insets = middleTop;
                        panelComponent.insets = valueTop;

                        labelComponent.row = 0;
                        editorComponent.row = 0;
                        panelComponent.row = 0;
                        
                    }
                }
                else 
                {
                    // An item outside any titled group goes straight into p at the current
                    // top-level row, with the wider Other insets.
                    currentPanel = null;
                    groupStateListener = null;
                    labelComponent.insets = labelOther;
                    editorComponent.insets = middleOther;
                    panelComponent.insets = valueOther;

                    labelComponent.row = groupComponent.row;
                    editorComponent.row = groupComponent.row;
                    panelComponent.row = groupComponent.row;
                }

                
                // Holds a titled group that is marked processed only while the card recursion
                // below runs.
                NodeAnnotations oldGroup = null; 
                
                //
                // does this entry belongs to any card-layout group?
                //

                group = findGroupOf(current);
                // Card group not yet placed: build its whole CardLayout panel now. Once its
                // annotations are in processedItems, an item of the group falls through to the
                // normal placement below, which is how the recursive call places the items on each
                // page.
                if (group != null && !processedItems.contains(group)) 
                {
                	// Marking the titled group processed makes the recursion ignore it, so
                	// card-page items are put on the page itself instead of opening a second box.
                	if(titledGroup != null && !processedItems.contains(titledGroup)) {
                		processedItems.add(titledGroup);
                		oldGroup = titledGroup;
                	}
                    // create a new card layout panel for the items of this group...
                    JPanel cl = new JPanel(new CardLayout());

                    // The entry was created by buildPanel's first pass under the same GROUP id and
                    // lists the card annotations of this group.
                    cpl = (GroupEntry) groups.get(group.get(PropertyKeys.GROUP));
                	// create card panels for the cards belonging to this group... each item will
                	// define the panel for its card....
                    for(Iterator isp = cpl.iterator(); isp.hasNext(); )
                    {
                        NodeAnnotations nc = (NodeAnnotations)isp.next();
                        processedItems.add(nc);

                        JPanel rh = new JPanel(layout.createRowLayout());
                        layout.addLayoutComponent(rh, itemgroupComponent);
                        itemgroupContents.clear();
                        Iterator isp2 = nc.settingsIterator();
                        for(; isp2.hasNext(); )
                        {
                            itemgroupContents.add(isp2.next());
                            if(FLAG != 0){
                                break;
                            }
                        }
                        ListSorter.sort(itemgroupContents, inGroupPositioning);
                        addItems(itemgroupContents.iterator(), prefix, rh, layout);
                       	
                        // An annotation with a title gets it as the page's titled border,
                        // translated the same way as group box titles.
                        temp = nc.get("OptionGroup.title");
                       	if(temp instanceof String)
                       	{
                            id = (String)temp;
                            String label = bundle != null ? bundle.getString(prefix + "GROUP." + id) : id;
                            rh.setBorder(BorderFactory.createTitledBorder(label));
                       	}
                       	
                       	// The card name is the annotation's CARD value. CardLayout needs it to be
                       	// a String and throws IllegalArgumentException otherwise.
                       	cl.add(rh, nc.get(PropertyKeys.CARD));
                        if(FLAG != 0){
                            break;
                        }
                    }

                    // If the controlling item's context is already the entry's source, this binds
                    // card switching now; otherwise setSource does so when that item is placed.
                    cpl.setPanel(cl);
                    
                    // Inside a box the card panel takes the box's current row, otherwise the
                    // top-level row.
                    subgroupComponent.row = currentPanel != null ? labelComponent.row : groupComponent.row;
                    if (currentPanel != null) 
                    {
                    	// ...we add a card to an existing parent group
                        currentPanel.add(cl, subgroupComponent);
                    }
                    else 
                    {
                    	// ...no group box
                        p.add(cl, subgroupComponent);
                    }
                    
                    // The card panel used one row, so the row counters move on; p's counter moves
                    // only when the card panel went into p.
                    labelComponent.row++;
                    editorComponent.row++;
                    panelComponent.row++;

                    if(currentPanel == null) 
                    {
                        groupComponent.row++;
                    }
                    
                    // Unmark the titled group so the following items of the same group keep going
                    // into the open box.
                    if(oldGroup != null) {
                    	processedItems.remove(oldGroup);
                    }
                    
                    // The item that triggered the card panel is not placed here. The recursion
                    // places it if it is among the settings of one of the pages.
                    continue;
                }    

                // Normal placement. The local context shadows the field, so the field is reached
                // through this.context.
                id = SettingsNames.nameOf(current);
                final Context context = this.context.contextOf(current);
                processedItems.add(current);
                register(context);

                // An item carrying a GROUP value controls a card group. Its context becomes the
                // entry's source, and its value picks the visible page. The entry must have been
                // created by the first pass.
                Object o = current.get(PropertyKeys.GROUP);
                if(o != null){
					((GroupEntry) groups.get(o)).setSource(context);
                }
                // Inside a box, the box stays enabled while at least one of its items is.
                if(groupStateListener != null)
					groupStateListener.addSource(context);
                // Vertical weight: Expandable items default to 10, and a positive WEIGHT overrides
                // that. For example, WEIGHT 3 gives 3, an Expandable item without WEIGHT gives 10,
                // and a non-expandable item with WEIGHT 0 gives 0 and keeps horizontal fill. The
                // weights are reset after this row.
                temp = current.get(PropertyKeys.WEIGHT);
                if (current instanceof Expandable ||
                    (temp instanceof Number) &&
                    ( ( (Number)temp).doubleValue() > 0)) {

                    //
                    // expandable editors get a vertical weight
                    //
                    weight = 10;
                    if ( (temp instanceof Number) &&
                        ( ( (Number)temp).doubleValue() > 0)) {
                        weight = ( (Number)temp).doubleValue();
                    }

                    panelComponent.weightY = weight;
                    editorComponent.weightY = weight;
                    editorComponent.fill = GridBagConstraints.BOTH;
                    panelComponent.fill = GridBagConstraints.BOTH;
                    pweight += weight;
                }

                //
                // if the item has a tool tip, then set
                // the tool tip for that property
                // As a fallback, try to get the tool tip from the
                // language bundle
                //
                String tooltip = current.getToolTip();
                // Tooltip fallback: the translator value for id + ".TOOLTIP". A result that still
                // ends with "TOOLTIP" counts as no tooltip.
                if(tooltip == null && bundle != null){
                    tooltip = bundle.getString(id + ".TOOLTIP");
                    if(tooltip != null && tooltip.endsWith("TOOLTIP")){
                        tooltip = null;
                    }
                }

                // Created for each item, but attached to the label only when a help action is
                // found.
                HelpPopupListener lis = new HelpPopupListener();

                JComponent comp = null;
                
                // Only items with online help get a label in column 0 and their editor in column
                // 1; other items span both columns without a label.
                if (current.hasOnlineHelp()) 
                {
                    Action a = null;
                    // With a translator, the translated id replaces the item's own label.
                    String label = current.getLabel();
                    if (bundle != null) 
                    {
                        label = bundle.getString(id);
                        a = bundle.getAction(id + ".ONLINE_HELP.URL");
                    }
                    JLabel l = new JLabel(label, JLabel.LEFT);
                    l.setVerticalAlignment(SwingConstants.TOP);
                    l.setText(label);
                    // The binding keeps the label in step with later enabled changes; the next
                    // line sets its state at once.
                    bindLabelEnabled(l, context);
                    l.setEnabled(context.isEnabled());
                    
                    // A Boolean under this key adds a check box in front of the label. That
                    // Boolean sets the box, the label's state and the context's value.
                    Object inlineEnabled = current.get(INLINE_EDITOR_STATE_KEY);
                    boolean editorState = false;
                    if (inlineEnabled instanceof Boolean)
                    {
                    	// put a check box in front of the label
                    	final JCheckBox cb = new JCheckBox();
                    	cb.setMargin(new Insets(0, 0, 0, 0));
                    	cb.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 3));
                    	// The listener writes later box changes back to the label and the context.
                    	final SwitchListener listener = new SwitchListener(this, l, cb, context);
                    	if (context instanceof LayoutGraph)
                    	{
                    		// keep the check box in sync without triggering the switch listener
                    		((LayoutGraph)context).addPropertyListener("enabled", new PropertyChangeListener()
                    		{
                    			public void propertyChange(PropertyChangeEvent pce)
                    			{
                    				// While the box is synced to the context, the switch listener
                    				// ignores actions, so the sync is not written back into the
                    				// context.
                    				listener.enabled = false;
                    				cb.setSelected(context.isEnabled());
                    				listener.enabled = true;
                    			}
                    		});
                    	}
                    	cb.addActionListener(listener);
                    	// The stored Boolean, not the context, decides the initial state, and it
                    	// is pushed into the context as its value.
                    	editorState = ((Boolean)inlineEnabled).booleanValue();
                    	// initialize enabled state of context and label from stored setting
                    	cb.setSelected(editorState);
                    	l.setEnabled(editorState);
                    	context.setValue(editorState);
                    	
                    	// This local panel shadows the field of the same name.
                    	JPanel panel = new JPanel(new BorderLayout());
                    	panel.add(cb, BorderLayout.WEST);
                    	panel.add(l, BorderLayout.CENTER);
                    	( (currentPanel != null) ? currentPanel : p).add(panel, labelComponent);
                    	if(FLAG != 0){
                    		( (currentPanel != null) ? currentPanel : p).add(l, labelComponent);
                    	}
                    }
                    else
                    {
					    ( (currentPanel != null) ? currentPanel : p).add(l, labelComponent);
                    }
					

                    // With a help action, a popup trigger on the label offers a menu item that
                    // runs it. The action is stored on the label for HelpPopupListener to read.
                    if(a != null) 
                    {
                        l.addMouseListener(lis);
                        l.putClientProperty("HELP_ACTION_KEY", a);
                    }

                    comp = context.getComponent();
					( (currentPanel != null) ? currentPanel : p).add(comp, editorComponent);
					// Links the label to the editor component for mnemonics and accessibility.
					l.setLabelFor(comp);

                    if(tooltip != null && tooltip.trim().length() > 0)
					{
                    	// In this branch the tooltip goes on the label; the editor gets it below
                    	// only if it has none of its own.
                    	l.setToolTipText(tooltip);
                    	
                        if(FLAG != 0)
                        {
                            comp = context.getComponent();
		                    ( (currentPanel != null) ? currentPanel : p).add(comp, panelComponent);
                        }
                    }
                }
                else 
                {
                    comp = context.getComponent();
                    ( (currentPanel != null) ? currentPanel : p).add(comp, panelComponent);
                }

				// An editor's own tooltip is kept, and the item's tooltip only fills a missing
				// one.
				if(tooltip != null && tooltip.trim().length() > 0 && comp.getToolTipText() == null)
                {
                	comp.setToolTipText(tooltip);
                }
				
                // Each item takes one row; p's counter moves only when the item went into p.
                labelComponent.row++;
                editorComponent.row++;
                panelComponent.row++;
                
                if(currentPanel == null)
                {
                    groupComponent.row++;
                }

                // Restore zero weight and horizontal fill so only the weighted row stretches.
                if (weight > 0)
                {
                   	panelComponent.weightY = 0;
                    editorComponent.weightY = 0;
                    panelComponent.fill = GridBagConstraints.HORIZONTAL;
                    editorComponent.fill = GridBagConstraints.HORIZONTAL;

                    if(FLAG != 0){
                        break;
                    }
                }
			}
        }

        // When no row stretches, a full-width filler with weight 1 takes the spare height so the
        // rows stay at the top. This also happens inside each card page, since that call lays out
        // its own items.
        if (pweight <= 0) {
            JPanel filler = new JPanel();
            LayoutConstraints flc = new LayoutConstraints();
            flc.weightX = 1;
            flc.weightY = 1;
            flc.width = 2;
            flc.height = 1;
            flc.column = 0;
            flc.row = -1;
            flc.fill = GridBagConstraints.BOTH;
            filler.setMinimumSize(new Dimension(0, 0));
            p.add(filler, flc);
        }
    }

    // returns the first titled group of the option that is not a card group
    private NodeAnnotations findTitledGroup(Settings option) {
    	final int FLAG = Settings.FLAG;
    	// A missing or non-collection GROUPS value gives null. Titled annotations that carry a
    	// GROUP value are card groups; their title becomes the border of their card page instead.
    	Object sd = option.get(Settings.GROUPS);
        if(sd instanceof Collection){
           for(Iterator it = ((Collection)sd).iterator(); it.hasNext(); ){
               NodeAnnotations nc = (NodeAnnotations)it.next();
               Object tid =  nc.get("OptionGroup.title");
               if(tid instanceof String){
                   // skip card groups
                   if(nc.get(PropertyKeys.GROUP) == null){
                        return nc;
                   }
               }
               if(FLAG != 0){
                break;
               }
           }
        }
        return null;
    }
    
    /**
     * Returns the first annotation in GROUPS with a non-null GROUP value, titled or not, or null.
     * buildPanel and addItems both use it, so their group ids match.
     */
    private NodeAnnotations findGroupOf(Settings option) {
    	final int FLAG = Settings.FLAG;
    	Object sd = option.get(Settings.GROUPS);
        if(sd instanceof Collection){
           for(Iterator it = ((Collection)sd).iterator(); it.hasNext(); ){
               NodeAnnotations nc = (NodeAnnotations)it.next();
               Object tid =  nc.get(PropertyKeys.GROUP);
               if(tid != null){
                  return nc;
               }
               if(FLAG != 0){
                break;
               }
           }
        }
        return null;
    }

    /** Binds the label's enabled state to an item's enabled property if possible. */
    private void bindLabelEnabled(JLabel label, Item item)
    {
        // Only LayoutGraph items report enabled changes; for other items the label keeps the state
        // set when it was created.
        if (item instanceof LayoutGraph) {
            LayoutGraph graph = (LayoutGraph)item;

            graph.addPropertyListener(Editor.ENABLED_PROPERTY,
                                      new LabelEnabler(label));
        }
    }

    /**
     * Accessor used by the in-card comparator; it returns null after construction because the
     * field is cleared.
     */
    static EditorContext2 getOptions(DefaultEditorPanel defaultEditorFactoryEditor)
    {
    	return defaultEditorFactoryEditor.options;
    }
    
    /**
     *  Manages the nodeAnnotations that belong to a group that have been sorted and registered
     *  by the view.
     */
    private final static class GroupEntry
    {
        /**
         * source is the controlling item's context, items holds the card annotations in insertion
         * order without duplicates, and panel is the CardLayout panel.
         */
        Item source;
        Collection items;
        JPanel panel;
        
        GroupEntry()
        {
        	items = new ArrayList();
        }

        public NodeAnnotations addItem(NodeAnnotations item){
            // Duplicates are detected with equals through contains.
            if(!items.contains(item)){
                items.add(item);
            }
            return item;
        }
        
        public Iterator iterator()
        {
            return items.iterator();
        }
        
        public boolean isEmpty()
        {
            return items.isEmpty();
        }
        
        public void clear()
        {
            // The item list is nulled too, so the entry must not be used after clear.
            source = null;
            items.clear();
            items = null;
            panel = null;
        }
        
        /**
         * Whichever of setSource and setPanel comes second binds the card layout, so their order
         * in addItems does not matter. A source that is not a LayoutGraph is stored but never
         * bound.
         */
        public void setSource(Item source)
        {
            this.source = source;
            if(this.panel != null && this.source instanceof LayoutGraph){
                bindCardLayout();
            }
        }
        
        public void setPanel(JPanel panel)
        {
            this.panel = panel;
            if(this.source != null && this.source instanceof LayoutGraph){
                  bindCardLayout();
        	}
        }
        
        /**
         * Later CARD_PROPERTY changes switch the page. For a Context source, the current value
         * shows its page at once; for example, the value "advanced" shows the page added under the
         * name "advanced".
         */
        private void bindCardLayout()
        {
            ((LayoutGraph)source).addPropertyListener(
                Editor.CARD_PROPERTY,new CardSwitchListener(this.panel));
        	if(this.source instanceof Context){
        		Object oc = ((Context)source).getValue();
                if(oc != null){
                    ((CardLayout)panel.getLayout()).show(
                        this.panel, oc.toString());
                }
        	}
        }
    }

    /**
     * A PropertyChangeListener that switches the visible component of the
     * specified card layout panel to the card named by the new value.
     */
    private static final class CardSwitchListener implements PropertyChangeListener
    {
    	private CardLayout layout;
    	private JPanel panel;
    	
    	/**
    	 * Takes the layout from the panel, which must use a CardLayout.
    	 */
    	public CardSwitchListener(JPanel panel)
        {
    		this((CardLayout)panel.getLayout(), panel);
    	}
    	
    	public CardSwitchListener(CardLayout layout, JPanel panel)
        {
    		this.layout=layout;
    		this.panel=panel;
    	}
    	
    	public void propertyChange(PropertyChangeEvent pe)
        {
        	// A null new value leaves the page unchanged; other values are matched to card names
        	// through toString.
        	Object n = pe.getNewValue();
            if(n != null){
                this.layout.show(this.panel, n.toString());
            }
        }
    }
    
    /** Tracks property changes and enables / disables a component based on the
     *  enabled state of 0-n specified context instances. The component is
     *  enabled if there is at least one source enabled.
     */
    private static final class EnabledStateListener implements PropertyChangeListener
    {
        /**
         * Contexts whose enabled states are ORed to decide the target's state.
         */
        private final Collection sources;
        private final JComponent target;
        public EnabledStateListener(JComponent target)
        {
            sources = new ArrayList();
            this.target = target;
        }
        
        /**
         * Every added context is counted, but only LayoutGraph contexts are listened to, and the
         * target is recomputed only when one of them fires.
         */
        public void addSource(Context context)
        {
            sources.add(context);
            if(context instanceof LayoutGraph){
                ((LayoutGraph)context).addPropertyListener("enabled", this);
            }
        }
        
        public void removeSource(Context context)
        {
            // Detaches the listener before dropping the context, undoing addSource.
            if(context instanceof LayoutGraph){
                ((LayoutGraph)context).removePropertyListener("enabled", this);
            }
            sources.remove(context);
        }
        
        public void propertyChange(PropertyChangeEvent pce)
        {
        	updateEnabled();
        }
        
        private void updateEnabled()
        {
        	final int FLAG = Settings.FLAG;
            // Starts false, so a target with no enabled source is disabled.
            boolean enabled = false;
            for(Iterator it = sources.iterator(); it.hasNext(); ){
                enabled |= ((Context)it.next()).isEnabled();
                if(FLAG != 0){break;}
            }
            
            target.setEnabled(enabled);
            
            // A titled border's title takes the normal or the disabled label foreground, matching
            // the new state.
            Border txb = target.getBorder();
            if(txb instanceof TitledBorder){
                Color fc = UiDefaults.getColor(enabled ? "Label.foreground": "Label.disabledForeground");
                ((TitledBorder)txb).setTitleColor(fc);
            }
        }
    }

    /** Enables/disables a label depending on the state of an item. */
    private static final class LabelEnabler implements PropertyChangeListener
    {
        private final JComponent target;

        public LabelEnabler(JComponent target)
        {
            this.target = target;
        }

        public void propertyChange(PropertyChangeEvent p)
        {
            // The event's new value must be a Boolean.
            target.setEnabled(((Boolean) p.getNewValue()).booleanValue());
        }
    }

    /** Toggles the enabled state of a label and its context from a check box. */
    private final static class SwitchListener implements ActionListener
    {
    	private final DefaultEditorPanel outer;
    	final private JLabel label;
    	final private JCheckBox switcher;
    	/**
    	 * Cleared by the property listener in addItems while it syncs the check box, so that sync
    	 * is not written back.
    	 */
    	boolean enabled;
    	final private Context context;

		SwitchListener(DefaultEditorPanel outer, JLabel label, JCheckBox switcher, Context context)
		{
			this.outer=outer;
			this.label = label;
			this.switcher = switcher;
			this.context = context;
			this.enabled = true;
		}
		
		/**
		 * When active, copies the box's selection to the label's enabled state and to the
		 * context's value.
		 */
		public void actionPerformed(ActionEvent e)
		{
			if (enabled)
			{
				label.setEnabled(switcher.isSelected());
				context.setValue(switcher.isSelected());
            }
        }
	}
	
	/** Help popup enabler of editors. */
    private static final class HelpPopupListener implements ActionListener,
        MouseListener
    {
        /**
         * One menu item in one popup; showPopup loads it with the action stored on the clicked
         * label.
         */
        private JPopupMenu popup;
        private Action action;
        private Object source;
        private JMenuItem menuItem;

        public HelpPopupListener()
        {
            menuItem = new JMenuItem();
            menuItem.addActionListener(this);

            popup = new JPopupMenu();
            popup.add(menuItem);
        }

        /**
         * Each mouse callback checks isPopupTrigger because platforms raise the trigger on
         * different events, such as press or release.
         */
        public void mouseClicked(MouseEvent p)
        {
            if(p.isPopupTrigger()){
                showPopup(p);
            }
        }

        public void mouseEntered(MouseEvent p)
        {
            if(p.isPopupTrigger()){
                showPopup(p);
            }
        }

        public void mouseExited(MouseEvent p)
        {
            if(p.isPopupTrigger()){
                showPopup(p);
            }
        }

        public void mousePressed(MouseEvent p)
        {
            if(p.isPopupTrigger()){
                showPopup(p);
            }
        }

        public void mouseReleased(MouseEvent p)
        {
            if(p.isPopupTrigger()){
                showPopup(p);
            }
        }

        public void showPopup(MouseEvent p)
        {
            // The action comes from the HELP_ACTION_KEY client property set in addItems, and its
            // NAME becomes the menu text. The source is kept for the forwarded event.
            source = p.getSource();
            action = (Action)((JComponent)p.getComponent()).getClientProperty(
                "HELP_ACTION_KEY");
            menuItem.setText((String)(action.getValue(Action.NAME)));
            popup.show(p.getComponent(), p.getX(), p.getY());
        }

        public void actionPerformed(ActionEvent p)
        {
            // Runs the action with a new event carrying the popup's source and the action's
            // ACTION_COMMAND_KEY value as command.
            action.actionPerformed(
                new ActionEvent(
                    source,
                    ActionEvent.ACTION_PERFORMED,
                    (String)(action.getValue(Action.ACTION_COMMAND_KEY))));
        }
    }
    
        
}
