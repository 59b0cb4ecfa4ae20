package com.zendeno.frontend;

/**
 * The two choices offered as radio buttons in TriggerGroupDialog; toString returns the label text.
 */
enum TriggerGroupAction 
{
    ENABLE("Enable trigger groups"),
    DISABLE("Disable trigger groups");
    
    private String label;
    
    TriggerGroupAction(String label)
    {
        this.label = label;
    }
    
    @Override
    public String toString()
    {
        return label;
    }
}
