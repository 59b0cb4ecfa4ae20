/*
 * Builds a Swing form panel for the cells of a NamedProperty model while the constructor runs, and
 * afterwards keeps only the finished panel. buildPanel first gathers the items that carry a group
 * key into RowGroups. layoutItems then walks the cells in model order, creating an editor for each
 * through the DefaultStyle factory and placing it either as a label-and-field row or as a
 * full-width row. Cells whose item has a title but no group key go into a titled sub-panel, and
 * items that share a group key become the cards of one CardLayout panel, each card laid out by a
 * recursive layoutItems call. The handled set and the groupsByKey map are shared across those
 * recursive calls and are emptied once the build ends.
 */
package app.swing.table;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collection;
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
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import graph.transform.NumberUtil;

/**
 * A panel that lays out the editors for the cells of a model. Cells that
 * belong to a titled group are placed in a titled sub-panel, and cells that
 * belong to a keyed group are placed in the cards of a card layout panel.
 * 
 */
class GroupedEditorPanel extends ElementContainer 
    implements CellEditorSpec, Flags
{
    /**
     * This property, when set to a Boolean value in a cell specification, 
     * adds a check box that enables and disables the cell editor.
     */
    private static final String INLINE_ENABLED_STATE_KEY =
        "DefaultEditorFactory.inlineEnabledEditorState";

    /**
     * Held only while the constructor runs; IndexComparator reads it through getModel to sort card
     * contents, and it is null afterwards.
     */
    private NamedProperty model;
    /**
     * Creates the editors and supplies the localized strings; like model, it is set only during
     * construction.
     */
    private DefaultStyle factory;
    /**
     * Maps each group key value to the RowGroup that collects its items and, later, their editors
     * and card panel.
     */
    private final Map groupsByKey;
    /**
     * Holds both cells and items already placed, so each is laid out once even though it can be
     * reached both from the model and from a group's items.
     */
    private final Set handled;
    private JPanel panel;

    /**
     * Constructs the group panel that we need and wires up the editor factory 
     * and model, and then builds the panel contents.
     */
    public GroupedEditorPanel( NamedProperty model, DefaultStyle factory ) 
    {
        super( model.size() );

        this.model = model;
        this.factory = factory;
        this.handled = new HashSet();
        this.groupsByKey = new HashMap();

        // buildPanel reads model and factory, so both must be set before it runs and may only be
        // cleared after it returns.
        this.panel = buildPanel();

        // Once these references are dropped, getModel returns null, so IndexComparator cannot be
        // used from here on.
        this.model = null;
        this.factory = null;
    }

    /**
     * Returns the JComponent that represents this editor in a Swing
     * component hierarchy.
     */
    public JComponent getComponent()
    {
        return this.panel;
    }

    /*
     * Composes the panel from the model provided, using a section 
     * layout.
     */
    private JPanel buildPanel() 
    {
        // A non-empty String name becomes a key prefix. For example, "print" gives "print.", and a
        // group title "Margins" is then looked up as "print.GROUP.Margins"; any other value gives
        // no prefix.
        final Object modelName = model.getProperty( NamedProperty.NAME_KEY );
        final String prefix = ( 
            modelName instanceof String && ( ( String )modelName ).length() > 0 ) 
            ? ( modelName + "." ) : "";

        final SectionLayout sectionLayout = new SectionLayout();

        final JPanel panel = new JPanel();
        panel.setBorder( BorderFactory.createEmptyBorder( 6, 6, 0, 6 ) );
        panel.setLayout( sectionLayout );

        EditorItem stateSpecs;
        // In the first pass, each cell whose items include a group-keyed item adds that item to
        // the RowGroup for its key, creating the RowGroup when the key is first seen. This lets
        // layoutItems find all the cards of a group when it meets the first of them.
        for( int i = 0, count = model.size(); i < count; i++ ) {
            stateSpecs = findGroupMember( model.get( i ) );
            if( stateSpecs != null ) {
                final Object groupKey = stateSpecs.getProperty( 
                    DefaultStyle.GROUP_KEY
                );

                RowGroup group = ( RowGroup )groupsByKey.get( groupKey );
                if( group == null ) {
                    group = new RowGroup();
                    groupsByKey.put( groupKey, group );
                }

                group.addItem( stateSpecs );
            }
        }

        // The second pass lays out the rows and depends on groupsByKey being filled by the loop
        // above.
        layoutItems( model.iterator(), prefix, panel, sectionLayout );

        // Runs only after layoutItems has registered the editors and card panels with their
        // groups.
        for( Iterator x = groupsByKey.values().iterator(); x.hasNext(); ) {
            final RowGroup group = ( RowGroup )x.next();
            group.build();
        }

        // Emptied so that the panel keeps no references to the model's cells and items.
        groupsByKey.clear();
        handled.clear();

        return panel;
    }

    /*
     * Adds the editors for the given cells to the panel, placing cells of
     * titled groups in sub-panels and cells of keyed groups in card panels.
     */
    private void layoutItems(
        Iterator states, String prefix, JPanel panel, SectionLayout sectionLayout
    )
    {
        JPanel placard;
        // The "boose" insets are the tighter ones used inside a titled sub-panel; the others are
        // for rows placed directly on the panel being filled.
        final Insets booseSpacer = new Insets( 3, 3, 4, 4 );
        final Insets labelSpacer = new Insets( 3, 7, 4, 4 );
        final Insets booseFieldSpacer = new Insets( 1, 3, 4, 3 );
        final Insets fieldSpacer = new Insets( 1, 3, 4, 7 );
        final Insets booseEditorSpacer = new Insets( 1, 3, 4, 3 );
        final Insets editorSpacer = new Insets( 1, 7, 4, 7 );

        double addWeight = 0.0;
    
        // Label column: column 0, with no stretching.
        final GridConstraints constraints = new GridConstraints();
        constraints.gridY = 0;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridWidth = 1;
        constraints.weightX = 0.0;
        constraints.gridX = 0;
        constraints.weightY = 0;
        constraints.gridHeight = 1;
        constraints.insets = labelSpacer;

        // Field column beside a label: column 1, taking all the horizontal weight.
        final GridConstraints gridConstraints = new GridConstraints();
        gridConstraints.gridY = 0;
        gridConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridConstraints.gridWidth = 1;
        gridConstraints.weightX = 1.0;
        gridConstraints.gridX = 1;
        gridConstraints.weightY = 0.0;
        gridConstraints.gridHeight = 1;
        gridConstraints.insets = fieldSpacer;

        // Editor without a label, spanning both columns.
        final GridConstraints editorGridConstraints = new GridConstraints();
        editorGridConstraints.anchor = GridBagConstraints.NORTHWEST;
        editorGridConstraints.fill = GridBagConstraints.BOTH;
        editorGridConstraints.gridWidth = 2;
        editorGridConstraints.weightX = 1.0;
        editorGridConstraints.gridX = 0;
        editorGridConstraints.gridY = 0;
        editorGridConstraints.weightY = 0.0;
        editorGridConstraints.gridHeight = 1;
        editorGridConstraints.insets = editorSpacer;

        // groupedLayoutSandbox.gridY counts the rows placed directly on the panel being filled;
        // titled sub-panels are added at that row.
        final GridConstraints groupedLayoutSandbox = new GridConstraints();
        groupedLayoutSandbox.anchor = GridBagConstraints.NORTHWEST;
        groupedLayoutSandbox.fill = GridBagConstraints.BOTH;
        groupedLayoutSandbox.gridWidth = 2;
        groupedLayoutSandbox.weightX = 1.0;
        groupedLayoutSandbox.gridX = 0;
        groupedLayoutSandbox.gridY = 0;
        groupedLayoutSandbox.weightY = 0.0;
        groupedLayoutSandbox.gridHeight = 1;
        groupedLayoutSandbox.insets.top = 4;
        groupedLayoutSandbox.insets.bottom = 8;

        // Constraints for a card panel; its gridY is set each time one is placed.
        final GridConstraints typeAheadConstraints = new GridConstraints();
        typeAheadConstraints.anchor = GridBagConstraints.NORTHWEST;
        typeAheadConstraints.fill = GridBagConstraints.BOTH;
        typeAheadConstraints.gridWidth = 2;
        typeAheadConstraints.weightX = 1.0;
        typeAheadConstraints.gridX = 0;
        typeAheadConstraints.gridY = 0;
        typeAheadConstraints.weightY = 0.0;
        typeAheadConstraints.gridHeight = 1;
        typeAheadConstraints.insets.top = 4;
        typeAheadConstraints.insets.bottom = 8;

        final GridConstraints cardLayoutConstraints = new GridConstraints();

        final LocalizedStrings localizedStrings = this.factory.getStrings();

        // Sorts a card's cells by their index in the model, so it works only while the model is
        // still held.
        final IndexComparator comparator = new IndexComparator( this );
        List itemStates = new ArrayList();
        CellSpec cell = null;
        EditorItem group, stateSpec = null;
        JPanel groupPanel = null;
        GroupEditors groupEditors = null;
        DialogContent baseEditor;
        Object groupKey;
        String name;
        while( states.hasNext() ) {
            cell = ( CellSpec )states.next();

            // Skips cells that a recursive call has already placed inside a card.
            if( handled.contains( cell ) ) continue;

            group = findGroupHeader( cell );
            // This branch is taken when there is no header, or when the header is marked handled
            // because its own cards are being laid out. Rows then go straight onto panel again,
            // resuming at that panel's own row counter.
            if( group == null || handled.contains( group ) ) {
                groupPanel = null;
                groupEditors = null;
                constraints.insets = labelSpacer;
                gridConstraints.insets = fieldSpacer;
                editorGridConstraints.insets = editorSpacer;


                constraints.gridY = groupedLayoutSandbox.gridY;
                gridConstraints.gridY = groupedLayoutSandbox.gridY;
                editorGridConstraints.gridY = groupedLayoutSandbox.gridY;

            } else if( group != stateSpec ) {
                // A header that differs from the current one opens a new titled sub-panel;
                // consecutive cells with the same header skip both branches and keep adding rows
                // to the open sub-panel.
                stateSpec = group;

                String title = ( String )stateSpec.getProperty( 
                    "OptionGroup.title"
                );

                // Without strings, the raw title is used as the border text.
                if( localizedStrings != null ) {
                    title = localizedStrings.getString( 
                        prefix + "GROUP." + title
                    );
                }

                groupPanel = new JPanel( sectionLayout.createRowLayout() );
                groupPanel.setBorder( BorderFactory.createTitledBorder( title ) );
                groupEditors = new GroupEditors( groupPanel );

                // The sub-panel takes one row of the outer panel, and the row numbers inside it
                // restart at 0.
                panel.add( groupPanel, groupedLayoutSandbox );
                groupedLayoutSandbox.gridY += 1;

                constraints.insets = booseSpacer;
                gridConstraints.insets = booseFieldSpacer;
                editorGridConstraints.insets = booseEditorSpacer;

                constraints.gridY = 0;
                gridConstraints.gridY = 0;
                editorGridConstraints.gridY = 0;
            } 

            final EditorItem member = findGroupMember( cell );

            // A cell whose keyed item is not yet placed triggers the layout of that item's whole
            // group as cards at this position.
            if( member != null && !handled.contains( member ) ) {
                boolean peek = false;

                // Marking the header handled while the cards are built makes the recursive calls
                // put the card contents directly on each card instead of opening the titled
                // sub-panel again. peek records that the mark must be removed afterwards.
                if( group != null && !handled.contains( group ) ) {
                    handled.add( group );
                    peek = true;
                }

                placard = new JPanel( new CardLayout() );

                // Relies on the RowGroup registered for this key in the first pass of buildPanel.
                final RowGroup existing = 
                    ( RowGroup )groupsByKey.get( member.getProperty( DefaultStyle.GROUP_KEY ) );
                for( Iterator groupIt = existing.getItems(); groupIt.hasNext(); ) {
                    final EditorItem card = ( EditorItem )groupIt.next();
                    // The item is marked before the recursive call, so when its own cells are laid
                    // out there they do not enter this branch again.
                    handled.add( card );

                    JPanel subPanel = new JPanel( sectionLayout.createRowLayout() );
                    sectionLayout.addLayoutComponent( subPanel, cardLayoutConstraints );

                    itemStates.clear();
                    for( Iterator cards = card.getCells(); cards.hasNext(); ) {
                        itemStates.add( cards.next() );
                    }

                    // Orders by model index: cells at model positions 7 and 2 come out as 2 then
                    // 7, so a card's rows follow the model order whatever order the item returns
                    // them in.
                    NumberUtil.sort( itemStates, comparator );
                    layoutItems( itemStates.iterator(), prefix, subPanel, sectionLayout ); 

                    final Object cardTitle = card.getProperty( "OptionGroup.title" );
                    if( cardTitle instanceof String ) {
                        final String groupTitle = localizedStrings != null ? 
                            localizedStrings.getString( 
                                prefix + "GROUP." + cardTitle
                            ) : ( String )cardTitle;

                        subPanel.setBorder( 
                            BorderFactory.createTitledBorder( groupTitle )
                        );
                    }

                    // The card-name property serves as the CardLayout key for this sub-panel.
                    placard.add( subPanel, card.getProperty( DefaultStyle.CARD_NAME_KEY ) );
                }

                // Hands the card panel to its group; buildPanel later calls build on every group.
                existing.setPanel( placard );

                // Inside a titled sub-panel the card panel goes at that sub-panel's current row;
                // otherwise it goes at the outer panel's row counter.
                typeAheadConstraints.gridY = groupPanel != null ? 
                    constraints.gridY : 
                    groupedLayoutSandbox.gridY;

                ( groupPanel == null ? panel : groupPanel ).add( placard, typeAheadConstraints );
                constraints.gridY++;
                gridConstraints.gridY++;
                editorGridConstraints.gridY++;

                if( groupPanel == null ) groupedLayoutSandbox.gridY++;

                // Removing the mark lets the following cells of the same header keep using the
                // titled sub-panel.
                if( peek ) handled.remove( group );
                continue;
            }

            name = Objects.qualifiedName( cell );
            baseEditor = factory.createEditor( cell );

            // Each cell gets its editor only once; addElement registers the editor with the
            // container.
            handled.add( cell );
            addElement( baseEditor );

            // A cell that itself carries a group key has its editor registered with that key's
            // RowGroup, which must already exist from the first pass.
            groupKey = cell.getProperty( DefaultStyle.GROUP_KEY );
            if( groupKey != null ) {
                ( ( RowGroup )groupsByKey.get( groupKey ) ).addEditor( baseEditor );
            }

            // Editors inside a titled sub-panel are also collected in that sub-panel's
            // GroupEditors.
            if( groupEditors != null ) groupEditors.addEditor( baseEditor );

            Object n = cell.getProperty( DefaultStyle.WEIGHT_KEY );
            double weight = 0.0;

            // Vector2 cells and cells with a positive weight stretch vertically. A positive weight
            // is used as given, so 3.0 gives weightY 3.0, while a Vector2 without one gets 10.0.
            // Zero, negative or non-Number weights leave the row at weight 0 with horizontal fill.
            if( cell instanceof Vector2
                || ( n instanceof Number && ( ( Number )n ).doubleValue() > 0 ) ) {
                weight = 10.0;

                if( n instanceof Number && ( ( Number )n ).doubleValue() > 0 ) {
                    weight = ( ( Number )n ).doubleValue();
                }

                editorGridConstraints.weightY = weight;
                gridConstraints.weightY = weight;
                editorGridConstraints.fill = GridBagConstraints.BOTH;
                gridConstraints.fill = GridBagConstraints.BOTH;
                // addWeight records whether any row of this panel stretches; it decides whether
                // the filler is added at the end.
                addWeight += weight;
            }

            // Falls back to a localized tool tip.
            String toolTip = cell.getToolTip();
            // Looks the tool tip up under the qualified name plus ".TOOLTIP"; a result that still
            // ends in "TOOLTIP" is discarded rather than shown.
            if( toolTip == null && localizedStrings != null ) {
                toolTip = localizedStrings.getString( name + ".TOOLTIP" );
                if( toolTip != null && toolTip.endsWith( "TOOLTIP" ) ) {
                    toolTip = null;
                }
            }

            final HelpMouseListener helpMouseListener = new HelpMouseListener();
            JComponent component;
            // Cells with online help get a label in column 0 and the editor in column 1; all other
            // cells get the editor across both columns with no label.
            if( cell.hasOnlineHelp() ) {
                Action helpAction = null;
                String labelText = cell.getLabel();

                if( localizedStrings != null ) {
                    // With strings, both the label text and the help action come from the
                    // qualified name; without them, the cell's own label is used and there is no
                    // help action.
                    labelText = localizedStrings.getString( name );
                    helpAction = localizedStrings.getAction( name + ".ONLINE_HELP.URL" );
                }

                JLabel label = new JLabel ( labelText, SwingConstants.LEFT );
                label.setVerticalAlignment( SwingConstants.TOP  );
                label.setText( labelText );
                // Keeps the label's enabled state following the editor when the editor is
                // observable; the next statement sets the starting state in either case.
                addLabelListener( label, baseEditor );

                label.setEnabled( baseEditor.isEnabled() );
                
    
                // A Boolean under this key puts a check box before the label; its value sets the
                // check box's initial state and enables or disables both the label and the editor.
                final Object inlineState = cell.getProperty( INLINE_ENABLED_STATE_KEY );
                if( inlineState instanceof Boolean ) {
                    final JCheckBox toggle = new JCheckBox();
                    toggle.setMargin( new Insets( 0, 0, 0, 0 ) );
                    toggle.setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 3 ) );

                    final InlineEnableListener enabledStateToggle = new InlineEnableListener(
                        this, label, toggle, baseEditor
                    );

                    if( baseEditor instanceof ObservableEditor ) {
                        ((ObservableEditor)baseEditor).addPropertyListener(
                            "enabled",
                            new EnabledStateListener( this, enabledStateToggle, toggle, baseEditor )
                        );
                    }
                    toggle.addActionListener( enabledStateToggle );

                    // setSelected on a check box fires no action event, so the toggle listener
                    // does not apply this initial state; the two calls below apply it directly.
                    toggle.setSelected( ( ( Boolean )inlineState ).booleanValue() );

                    label.setEnabled( ( ( Boolean )inlineState ).booleanValue() );
                    baseEditor.setEnabled( ( ( Boolean )inlineState ).booleanValue() );

                    final JPanel togglePanel = new JPanel( new BorderLayout() );
                    togglePanel.add( toggle, BorderLayout.WEST );
                    togglePanel.add( label, BorderLayout.CENTER );

                    ( groupPanel == null ? panel : groupPanel ).add( togglePanel, constraints );
                } else {
                    ( groupPanel == null ? panel : groupPanel ).add( label, constraints );
                }

                // The help listener and the HELP_ACTION_KEY client property are attached only when
                // a help action was found.
                if( helpAction != null ) {
                    label.addMouseListener( helpMouseListener );
                    label.putClientProperty( "HELP_ACTION_KEY", helpAction );
                }

                component = baseEditor.getComponent();
                ( groupPanel == null ? panel : groupPanel ).add( component, gridConstraints );

                // Ties the label to the editor component for Swing's label mnemonic and
                // accessibility handling.
                label.setLabelFor( component );

                if( toolTip != null && toolTip.trim().length() > 0 ) {
                    label.setToolTipText( toolTip );
                }
            } else {
                component = baseEditor.getComponent();
                ( groupPanel == null ? panel : groupPanel ).add( component, editorGridConstraints );
            }

            // An editor component that already has a tool tip keeps it; otherwise it gets the same
            // text.
            if( toolTip != null && toolTip.trim().length() > 0 ) {
                if( component.getToolTipText() == null ) {
                    component.setToolTipText( toolTip );
                }
            }

            // Each cell takes one row; the outer row counter advances only when the row went
            // directly onto panel.
            constraints.gridY++;
            gridConstraints.gridY++;
            editorGridConstraints.gridY++;

            if( groupPanel == null ) groupedLayoutSandbox.gridY++;

            // Restores the defaults so that the stretch applies only to this row.
            if( weight > 0.0 ) {
                editorGridConstraints.weightY = 0.0;
                gridConstraints.weightY = 0.0;
                editorGridConstraints.fill = GridBagConstraints.HORIZONTAL;
                gridConstraints.fill = GridBagConstraints.HORIZONTAL;
            }
         }

         // When no row of this panel stretches, a filler spanning both columns with weightY 1 is
         // added so that it takes up the extra height.
         if( addWeight <= 0.0 ) {
            final GridConstraints tall = new GridConstraints();
            tall.weightX = 1;
            tall.weightY = 1;
            tall.gridHeight = 1;
            tall.gridWidth = 2;
            tall.gridX = 0;
            tall.gridY = -1;
            tall.fill = GridBagConstraints.BOTH;

            final JPanel spacer = new JPanel();
            spacer.setMinimumSize( new Dimension( 0, 0 ) );

            panel.add( spacer, tall );
         }
     }

    /*
     * Looks for the item of a cell that heads a titled group and returns
     * it, or null if there is none.
     */
    private EditorItem findGroupHeader( CellSpec state )
    {
        EditorItem item;
        // Returns the first item in the cell's ITEMS_KEY collection that has a String title and no
        // group key; a missing or non-Collection property gives null.
        final Object items = state.getProperty( CellSpec.ITEMS_KEY );
        if( items instanceof Collection ) {
            for( Iterator it = ( ( Collection )items ).iterator(); it.hasNext(); ) {
                item = ( EditorItem )it.next();
                if( item.getProperty( "OptionGroup.title" ) instanceof String ) {
                    if( item.getProperty( DefaultStyle.GROUP_KEY ) == null ) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    /*
     * Looks for the item of a cell that belongs to a keyed group and
     * returns it, or null if there is none.
     */
    private EditorItem findGroupMember( CellSpec state )
    {
        EditorItem item;
        // Returns the first item with a non-null group key; a cell can have both a header item and
        // a member item.
        final Object items = state.getProperty( CellSpec.ITEMS_KEY );
        if( items instanceof Collection ) {
            for( Iterator it = ( ( Collection )items ).iterator(); it.hasNext(); ) {
                item = ( EditorItem )it.next();
                if( item.getProperty( DefaultStyle.GROUP_KEY ) != null ) {
                    return item;
                }
            }
        }
        return null;
    }

    /* 
     * Sets up a wire for responding to enable/disable changes
     * on the editor fronted by <code>label</code>. 
     */
    private void addLabelListener( JLabel label, CellEditorSpec editor )
    {
        // Editors that are not observable get no listener, so their label keeps only the enabled
        // state set when the label was created.
        if( editor instanceof ObservableEditor ) {
            ((ObservableEditor)editor).addPropertyListener(
                BaseEditor.ENABLED_PROPERTY, 
                new LabelEnabledListener( label )
            );
        }
    }

    /* Returns the model of the panel while its contents are built. */
    static NamedProperty getModel( GroupedEditorPanel panel )
    {
        // Package-level accessor for IndexComparator; it returns non-null only while the
        // constructor is building the panel.
        return panel.model;
    }
}
