/*
 * Collects toolbar entries into sections keyed by integer, with lower keys first because the
 * TreeMap sorts them, and turns them into flagged components for a JToolBar or a Box. Spacer
 * markers, glue markers and GroupInfo objects sit in the sections among the components.
 * getComponents joins the sections, clears old flags, links each group to its buttons, then turns
 * each run of markers into client properties on the component that follows. The fill and bar
 * methods read those properties to insert separators, struts and glue, and MainToolBar reads the
 * group links to place labels.
 */
package com.welneria.framework.gui.toolbar;

import com.welneria.framework.gui.ButtonLayouts;
import com.welneria.framework.gui.ComponentConfigurer;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.ToggleSource;
import com.welneria.framework.gui.ToolbarAction;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.TreeMap;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

public class ToolBarBuilder implements ToolBarItemSource {
	
	/**
	 * Adds a separator before each button flagged as spacer unless it also carries preventSpacer;
	 * unlike MenuBuilder.addMenuItems, it does not check whether the bar is still empty.
	 */
	public static void addToolBarItems(JToolBar toolBar, ToolBarItemSource source) {
		AbstractButton[] buttons = source.getButtons();
		for (AbstractButton button : buttons) {
			// Add a separator
			if (button.getClientProperty("spacer") != null && button.getClientProperty("preventSpacer") == null) {
				toolBar.addSeparator();
			}
			toolBar.add(button);
		}
	}
	
	public Box createHorizontalBar() {
		return ButtonLayouts.horizontalBox(buildComponents(Orientation.HORIZONTAL), 0);
	}
	
	public Box createVerticalBar() {
		return ButtonLayouts.verticalBox(buildComponents(Orientation.VERTICAL), 0);
	}
	
	private enum Orientation {
		HORIZONTAL, VERTICAL;
		
		/**
		 * Both struts are 10 scaled by GuiUtils.scaleInt, laid along the bar's direction.
		 */
		Component createStrut() {
			return switch(this) {
			        case HORIZONTAL -> Box.createHorizontalStrut(GuiUtils.scaleInt(10));
					case VERTICAL -> Box.createVerticalStrut(GuiUtils.scaleInt(10));
			};
		}
		
		Component createGlue() {
			return switch(this) {
								case HORIZONTAL -> Box.createHorizontalGlue();
					case VERTICAL -> Box.createVerticalGlue();
			};
		}
	}
	
	/**
	 * An entry flagged both ways gets the strut first, then the glue, then itself; for example [a,
	 * b with spacer and glue] gives a, strut, glue, b.
	 */
	private Component[] buildComponents(Orientation orientation) {
		List<Component> components = new ArrayList<>();
		for (JComponent button : getComponents()) {
			if (button.getClientProperty("spacer") != null) {
				components.add(orientation.createStrut());
			}
			if (button.getClientProperty(GLUE_KEY) != null) {
				components.add(orientation.createGlue());
			}
			components.add(button);
		}
		return components.toArray(new Component[0]);
	}
	
	/**
	 * Uses the same separator rule as addToolBarItems, but over all entries, so non-button
	 * components are added too.
	 */
	public void populateToolBar(JToolBar toolBar) {
		for (JComponent component : getComponents()) {
			// Add a separator
			if (component.getClientProperty("spacer") != null && component.getClientProperty("preventSpacer") == null) {
				toolBar.addSeparator();
			}
			toolBar.add(component);
		}
	}
	
	/** Marker to designate that the next button should be preceded by a spacer */
	private static final Object SPACER_MARKER = new Object();
	private static final Object GLUE_MARKER = new Object();
	
	/** Client property that flags an entry to be preceded by a separator. */
	public static final String SPACER = "spacer";
	/**
	 * These client property keys are written by getComponents, and clearProperties resets them on
	 * each rebuild.
	 */
	public static final String GLUE_KEY = "glue";
	/**
	 * GROUP_KEY is set on the last button of a group to its GroupInfo, and GROUP_END_KEY on that
	 * button holds the group's first button.
	 */
	public static final String GROUP_KEY = "group";
	public static final String GROUP_END_KEY = "groupEnd";
	
	public static final String MOVE_TO_LEFT_KEY = "moveToLeft";
	
	/**
	 * Only the order of these section keys matters; names that share a value share a section.
	 */
	public static final Integer PRIORITY_HIGH = 100;
	public static final Integer PRIORITY_NORMAL = 200;
	public static final Integer PRIORITY_LOW = 300;
	public static final Integer PRIORITY_END = 1000;
	public static final Integer DEFAULT_POSITION = PRIORITY_NORMAL;
	public static final Integer END_POSITION = PRIORITY_END;
	public static final Integer LEADING = PRIORITY_HIGH;
	public static final Integer MAIN_GROUP = PRIORITY_HIGH;
	public static final Integer GROUP_HEADER = PRIORITY_HIGH;
	public static final Integer GROUP_VIEW = PRIORITY_NORMAL;
	/**
	 * 220 and 240 fall between PRIORITY_NORMAL and PRIORITY_LOW, so these sections come after
	 * GROUP_VIEW and before EXTRA_GROUP.
	 */
	public static final Integer GROUP_TREE = 220;
	public static final Integer GROUP_TREE_MAP = 240;
	public static final Integer EXTRA_GROUP = PRIORITY_LOW;
	public static final Integer TRAILING = PRIORITY_END;
	
	/**
	 * Maps each section key to its entries in insertion order: components, SPACER_MARKER,
	 * GLUE_MARKER and GroupInfo objects.
	 */
	private TreeMap<Integer, LinkedList<Object>> sections = new TreeMap<>();
	/**
	 * Set by each getSection call, so any add, prepend or marker call makes the next getButtons or
	 * getComponents rebuild.
	 */
	private boolean dirty = false;
	private AbstractButton[] cachedButtons;
	private JComponent[] cachedComponents;
	/**
	 * Passed to each ToolbarAction and ToggleSource factory call to choose the button size.
	 */
	private boolean smallButtons;
	/** The section of the entries added without a section. */
	private Integer start = PRIORITY_NORMAL;
	
	public ToolBarBuilder(boolean smallButtons) {
		this.smallButtons = smallButtons;
		ComponentConfigurer.configure(this, ToolBarBuilder::refreshUI);
	}

	public ToolBarBuilder() {
		this(true);
	}

	/**
	 * Walks the sections rather than a container, so every stored component gets updateUI, shown
	 * or not.
	 */
	private void refreshUI() {
		for (LinkedList<Object> section : sections.values()) {
			for (Object obj : section) {
				if (obj instanceof JComponent) {
					((JComponent)obj).updateUI();
				}
			}
		}
	}
	
	public JToggleButton addToggleAction(ToolbarAction action, Integer section) {
		JToggleButton button = action.createToggleButton(smallButtons);
		addButton(button, section);
		return button;
	}
	
	/**
	 * Unlike add, this does not skip null; the entry is stored as given.
	 */
	public <T extends JComponent> T addButton(T button, Integer section) {
		getSection(section).addLast(button);
		return button;
	}
	
	public JToggleButton prependToggleAction(ToolbarAction action, Integer section) {
		JToggleButton button = action.createToggleButton(smallButtons);
		prependButton(button, section);
		return button;
	}
	
	public AbstractButton addAction(ToolbarAction action, Integer section) {
		JButton button = action.createButton(smallButtons);
		addButton(button, section);
		return button;
	}
	
	public AbstractButton prependAction(ToolbarAction action, Integer section) {
		JButton button = action.createButton(smallButtons);
		prependButton(button, section);
		return button;
	}
	
	public AbstractButton addSourceToggle(ToggleSource toggleSource, Integer section) {
		AbstractButton button = toggleSource.createToggleButton(smallButtons);
		addButton(button, section);
		return button;
	}
	
	public AbstractButton prependSourceToggle(ToggleSource toggleSource, Integer section) {
		AbstractButton button = toggleSource.createToggleButton(smallButtons);
		prependButton(button, section);
		return button;
	}
	
	public void prependButton(AbstractButton button, Integer section) {
		getSection(section).addFirst(button);
	}

	/** Adds a toggle button for the action. */
	public AbstractButton addToggleAction(Action action, Integer section) {
		// A ToolbarAction builds its own toggle button with the smallButtons setting; any other
		// action gets a plain JToggleButton.
		if (action instanceof ToolbarAction toolbarAction) {
			return addToggleAction(toolbarAction, section);
		}
		return addButton(new JToggleButton(action), section);
	}

	/** A button for the action: a ToolbarAction makes its own, any other Action gets a JButton. */
	private AbstractButton createButton(Action action) {
		if (action instanceof ToolbarAction toolbarAction) {
			return toolbarAction.createButton(smallButtons);
		}
		return new JButton(action);
	}

	public AbstractButton addAction(Action action, Integer section) {
		return addButton(createButton(action), section);
	}

	/**
	 * A null component is ignored and returned as is.
	 */
	public <T extends JComponent> T add(T component, Integer section) {
		if (component != null) {
			getSection(section).addLast(component);
		}
		return component;
	}

	/** Adds the component to the section set by {@link #setStart(Integer)}. */
	public <T extends JComponent> T add(T component) {
		return add(component, start);
	}

	/** Sets the section that the entries added without a section go into. */
	public void setStart(Integer start) {
		this.start = start;
	}

	public void addActions(Action[] actions, Integer section) {
		for (Action action : actions) {
			addAction(action, section);
		}
	}

	public void addActions(Collection<? extends Action> actions, Integer section) {
		for (Action action : actions) {
			addAction(action, section);
		}
	}

	public void addButtons(AbstractButton[] buttons, Integer section) {
		for (AbstractButton button : buttons) {
			add(button, section);
		}
	}

	public void addButtons(Collection<? extends AbstractButton> buttons, Integer section) {
		for (AbstractButton button : buttons) {
			add(button, section);
		}
	}

	/** Puts the action's button at the start of the section. */
	public AbstractButton insert(Action action, Integer section) {
		return insert(createButton(action), section);
	}

	/** Puts the component at the start of the section. */
	public <T extends JComponent> T insert(T component, Integer section) {
		// A null component is ignored, as in add.
		if (component != null) {
			getSection(section).addFirst(component);
		}
		return component;
	}
	
	/**
	 * The marker flags whichever component ends up right after it; two spacer markers in a row
	 * still flag it only once.
	 */
	public void addSpacer(Integer section) {
		getSection(section).addLast(SPACER_MARKER);
	}
	
	/**
	 * Toolbars turn the spacer flag into a separator, while the Box methods turn it into a strut.
	 */
	public void addSeparator(Integer section) {
		addSpacer(section);
	}
	
	public void prependSpacer(Integer section) {
		getSection(section).addFirst(SPACER_MARKER);
	}
	
	public void addGlue(Integer section) {
		getSection(section).addLast(GLUE_MARKER);
	}
	
	public void prependGlue(Integer section) {
		getSection(section).addFirst(GLUE_MARKER);
	}
	
	/**
	 * The GroupInfo opens a group that runs up to the next GroupInfo or the end of the joined
	 * list; see linkGroups.
	 */
	public void addGroup(GroupInfo group, Integer section) {
	  getSection(section).add(group);
	}
	
	@Override
	public boolean isDirty() {
		return dirty;
	}
	
	@Override
	public AbstractButton[] getButtons() {
		// Rebuilds from getComponents, which may rebuild too, and keeps only the AbstractButtons
		// in order.
		if (dirty || cachedButtons == null) {
			List<AbstractButton> buttons = new ArrayList<>();
			for (JComponent component : getComponents()) {
				if (component instanceof AbstractButton button) {
					buttons.add(button);
				}
			}
			cachedButtons = buttons.toArray(new AbstractButton[0]);
		}
		return cachedButtons;
	}

	/** All entries in order: buttons and other components, flagged as {@link #getButtons()} flags them. */
	public List<JComponent> getComponents() {
		if (dirty || cachedComponents == null) {
			LinkedList<Object> allComps = new LinkedList<>();
			// Sections are joined in ascending key order, each in its own insertion order.
			for (var sec : sections.values()) {
				allComps.addAll(sec);
			}
			// Flags from an earlier rebuild are cleared first, because a later prepend can change
			// which component follows a marker or group.
			clearProperties(allComps);
			// linkGroups runs first and removes each GroupInfo, so a marker placed just before a
			// group flags the group's first component instead of being used up on the GroupInfo.
			linkGroups(allComps);
			applyMarkers(allComps);
			// By this point only components may remain; any other object left in the list
			// makes toArray throw ArrayStoreException.
			cachedComponents = allComps.toArray(new JComponent[0]);
		}
		// Arrays.asList gives a fixed-size view over the cached array: add and remove throw, and
		// set writes into the cache.
		return Arrays.asList(cachedComponents);
	}

	protected void clearProperties(LinkedList<Object> components) {
		for (Object obj : components) {
			if (obj instanceof JComponent cast) {
				cast.putClientProperty(GROUP_KEY, null);
				cast.putClientProperty(GROUP_END_KEY, null);
				cast.putClientProperty(GLUE_KEY, null);
				cast.putClientProperty("spacer", null);
			}
		}
	}
	
	/** Links AbstractButtons with the starting and ending groups, in order to refer to
	 * each other.  Groups are removed from the list;
	 */
	private void linkGroups(LinkedList<Object> components) {
	  GroupInfo group;
	  AbstractButton groupStart, groupEnd;
	  Object obj;
	  // For example, [G1, a, b, G2, c] becomes [a, b, c]; b gets GROUP_KEY G1 and GROUP_END_KEY a,
	  // and c gets G2 with itself as the end.
	  for (ListIterator<Object> it = components.listIterator(); it.hasNext();) {
	    obj = it.next();
	    if (obj instanceof GroupInfo) {
	      group = (GroupInfo) obj;
	      // The GroupInfo is removed before the search, so it never reaches the final array.
	      it.remove();
	      
	      // Find the first button after the group marker
        while (it.hasNext() && !(obj instanceof AbstractButton)) {
          obj = it.next();
        }
	      // If no button follows the group, the loop ends here.
	      if (!(obj instanceof AbstractButton)) break;
	      // groupEnd holds the first button after the GroupInfo, and MainToolBar reads it as the
	      // column where the group's label starts.
	      groupEnd = (AbstractButton) obj;
	      // Runs on to the next GroupInfo, or to the last element if none follows.
	      while (it.hasNext() && !(obj instanceof GroupInfo)) {
	        obj = it.next();
	      }
	      // previous() re-returns the element just read and leaves the cursor before it while obj
	      // is unchanged, so a button found last is kept and a GroupInfo is stepped over by the
	      // loop below.
	      it.previous();
	      
	      // Find the last button before the next group marker
	      while (!(obj instanceof AbstractButton)) {
	        obj = it.previous();
	      }
	      groupStart = (AbstractButton) obj;
	      // Moves the cursor back past groupStart, so the outer loop resumes with the entry after
	      // it and reaches the next GroupInfo.
	      it.next();
	      
	      // Link group info to buttons
	      groupStart.putClientProperty(GROUP_KEY, group);
	      groupStart.putClientProperty(GROUP_END_KEY, groupEnd);
	    }
	  }
	}
	
	/**
	 * A run of markers such as [SPACER, GLUE, b] is removed and b gets both the spacer and the
	 * glue flag; markers at the end of the list are removed with nothing flagged.
	 */
	private void applyMarkers(LinkedList<Object> components) {
	  Object obj;
    for (var it = components.iterator(); it.hasNext();) {
      obj = it.next();
      // Reset on each outer step so that flags from one run do not carry into the next.
      boolean spacerType = false;
      boolean glueType = false;
      while (obj == SPACER_MARKER || obj == GLUE_MARKER) {
        if (obj == SPACER_MARKER) {
          spacerType = true;
        }
        if (obj == GLUE_MARKER) {
          glueType = true;
        }
        // Remove marker
        it.remove();

        // Flag next component to be preceded by a spacer or glue
        if (it.hasNext()) {
          // A following marker keeps the while loop going, so the run's flags reach the first
          // component after it.
          obj = it.next();
          if (obj instanceof JComponent) {
            if (spacerType) {
              ((JComponent)obj).putClientProperty("spacer", Boolean.TRUE);
            }
            if (glueType) {
              ((JComponent)obj).putClientProperty(GLUE_KEY, Boolean.TRUE);
            }
          }
        } else {
          // A null obj ends the inner loop, and the outer hasNext is then false.
          obj = null;
        }
      }
    }
	}
	
	/**
	 * Every add, prepend and marker call goes through here, which is what sets dirty; the TreeMap
	 * creates a section on first use.
	 */
	private LinkedList<Object> getSection(Integer section) {
		dirty = true;
		return sections.computeIfAbsent(section, k -> new LinkedList<>());
	}
	
}
