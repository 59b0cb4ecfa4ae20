/*
 * Profiler section that shows MBeans in a single view, which a LazyHolder builds on demand;
 * buildComponents creates the holder and layoutComponents registers it under ViewType.MBEANS. It
 * uses the shared DEFAULT_POLICY, a ViewAvailability with every flag at its default.
 */
package com.zendeno.frontend.sections;

import com.welneria.framework.gui.LazyHolder;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.ViewMode;
import com.zendeno.frontend.sections.mbeans.MBeanView;

import javax.swing.Icon;

/**
 * View of all MBeans.
 */
public class MBeanSection extends AbstractSection {
	public static final String SECTION_TITLE = ViewType.MBEANS.getDisplayName();

    private static final String MBEAN_ID = "zendeno.mbean";
    private static final Icon smallIcon = DialogUtil.loadIcon("mbean_16.png");
    private static final Icon largeIcon = DialogUtil.loadIcon("mbean_32.png");
    /**
     * Null until buildComponents runs, and getPanel dereferences it, so getPanel must not be
     * called before then.
     */
    private LazyHolder<MBeanView> panelHolder;

	public MBeanSection(FrontendContext owner, ViewMode viewMode) {
		super(owner, DEFAULT_POLICY, viewMode);
        init(SECTION_TITLE);
    }

    public MBeanView getPanel() {
        return panelHolder.get();
    }

    @Override
    public String getTitle() {
        return MBEAN_ID;
    }

    @Override
    public Icon getIcon(boolean large) {
    	return  large ? largeIcon : smallIcon;
	}

    @Override
    protected void buildComponents() {
        super.buildComponents();
        // The supplier hands this section to the view, so each view is tied to the section that
        // owns it.
        panelHolder = new LazyHolder<MBeanView>(() -> new MBeanView(this));
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        addSection(new ViewDescriptor(ViewType.MBEANS, panelHolder));
    }
}
