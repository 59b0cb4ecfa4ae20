/*
 * Option combo box that edits the biggest-objects grouping mode through two checkboxes, one for
 * class loaders and one for classes. The inherited option handling reads the current mode through
 * getCurrentOption, which builds a GroupMode from the checkbox states. It pushes a stored or
 * default mode back through applyOption. The checkboxes are created in populateOptions and laid
 * out with help labels in configureList.
 */
package com.zendeno.frontend.biggestobjects;

import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.OptionComboBox;

import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

import net.miginfocom.swing.MigLayout;

import static com.zendeno.frontend.heap.walker.Messages.getHtml;
import static com.zendeno.frontend.heap.walker.Messages.getString;

public class GroupingOptionsPanel extends OptionComboBox
{
	public static final String BIGGEST_OBJECTS_GROUPING = "biggestObjectsGrouping";
	public static final String CLASS_LOADERS_GROUPING = "classLoadersGrouping";
	public static final String CLASSES_GROUPING = "classesGrouping";

	private JCheckBox classLoaderCheckBox;
	private JCheckBox classCheckBox;

	public GroupingOptionsPanel()
	{
		initialize();
		setName(BIGGEST_OBJECTS_GROUPING);
	}

	protected GroupMode getDefaultGrouping()
	{
		// The default is no grouping, returned whenever the inherited code asks for a default
		// option.
		return GroupMode.noGrouping;
	}

	@Override
	protected Class<GroupMode> getOptionType()
	{
		return GroupMode.class;
	}

	@Override
	protected String getOptionKey()
	{
		// The option key is the string form of the combined loader-and-class mode.
		return GroupMode.groupByLoaderAndClass.toString();
	}

	protected GroupMode createGrouping()
	{
		// Reads both checkboxes, so populateOptions must have created them first.
		return new GroupMode(classLoaderCheckBox.isSelected(), classCheckBox.isSelected());
	}

	protected void applyGrouping(GroupMode group)
	{
		classLoaderCheckBox.setSelected(group.isGroupByClassLoader());
		classCheckBox.setSelected(group.isGroupByClass());
	}

	@Override
	protected void populateOptions()
	{
		// Both checkboxes share one listener from the base class, so toggling either one fires the
		// same handler.
		ActionListener listener = createActionListener();

		classLoaderCheckBox = new JCheckBox(getString("group.by.class.loader.checkbox"));
		classLoaderCheckBox.setName(CLASS_LOADERS_GROUPING);
		classLoaderCheckBox.addActionListener(listener);

		classCheckBox = new JCheckBox(getString("group.by.class.checkbox"));
		classCheckBox.setName(CLASSES_GROUPING);
		classCheckBox.addActionListener(listener);
	}

	@Override
	protected void configureList(OptionListPanel list)
	{
		// With two column constraints, wrap starts a new row after every two components, which
		// pairs each checkbox with its help label.
		list.setLayout(new MigLayout("wrap", "[grow][]"));
		list.addComponent(classLoaderCheckBox);
		list.addComponent(classCheckBox);

		// Each checkbox is registered through addComponent and also placed in the layout, followed
		// by its help label.
		list.add(classLoaderCheckBox);
		list.add(new HelpLabel(getHtml("heapwalker.biggest.objects.class.loaders",
				"At the top level, class loader nodes group the biggest objects. " +
				"No class loader grouping is performed in the dominator tree.<p>Note that the top-level class loaders nodes " +
				"do not imply that there are dominant references to the child nodes, they just partition the set of biggest objects.</p>"),
				new JComponent[]{classLoaderCheckBox}));

		list.add(classCheckBox);
		list.add(new HelpLabel(getHtml("heap.walker.biggest.objects.classes",
				"Both the biggest objects at the top level as well as all levels in the dominator tree are grouped and cumulated with respect to the class names. Only classes and no single objects are shown."),
				new JComponent[]{classCheckBox}));
	}

	@Override
	protected void applyOption(Object option)
	{
		applyGrouping((GroupMode) option);
	}

	@Override
	protected Object getCurrentOption()
	{
		return createGrouping();
	}

	@Override
	protected Object getDefaultOption()
	{
		return getDefaultGrouping();
	}
}
