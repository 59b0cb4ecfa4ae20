/*
 * Base window that keeps an owner and a title and builds its contents through a fixed series of
 * hooks, each a no-op until a subclass overrides it. Once content is added, it gets a titled
 * border showing getTooltip unless hasTooltip returns false.
 */
package com.zendeno.frontend.table.bar;

import com.welneria.framework.gui.SwingUtils;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.display.ManagedWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

public abstract class TitledActionPanel extends ManagedWindow implements ActionListener {
    private FrontendContext owner;
    private String title;

    /**
     * Sets neither the owner nor the title and runs none of the hooks; a subclass using this
     * constructor must call initialize itself.
     */
    public TitledActionPanel(FrontendContext owner){
        super(owner);
    }

    public TitledActionPanel(FrontendContext owner, String title){
        this(owner);

        initialize(owner, title);
    }
    
    protected abstract String getTooltip();

    /**
     * The order is fixed: owner and title are stored first, then controls are created, laid out,
     * initialised, wired to events and finished in afterInit.
     */
    protected void initialize(FrontendContext owner, String title){
        this.owner = owner;
        this.title = title;

        createControls();
        layoutControls();
        initialize();
        bindEvents();
        afterInit();
    }

    @Override public void actionPerformed(ActionEvent e){

    }

    @Override protected String getTitle(){
        return title;
    }

    protected void createControls(){

    }

    protected void layoutControls(){

    }

    protected void bindEvents(){

    }

    protected void afterInit(){

    }

    @Override protected void onContentAdded(JComponent content){
        if(hasTooltip()){
            SwingUtils.setTitledBorder(content, getTooltip());
        }
    }

    protected boolean hasTooltip(){
        // Subclasses return false to leave their content without the titled border.
        return true;
    }

    protected FrontendContext getOwner(){
        return owner;
    }
}
