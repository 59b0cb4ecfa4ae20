/*
 * Zero-size, unbuffered container that NodeRenderer fills briefly with a renderer component so it
 * has a parent while painting; as validate root it stops revalidation here.
 */
package com.welneria.obf.diagram;

import javax.swing.JComponent;

class ComponentHost extends JComponent
    {
    private final NodeRenderer owner;

    ComponentHost(final NodeRenderer renderer)
        {
        owner = renderer;
        setSize(0, 0);
        setLayout(null);
        setVisible(true);
        setDoubleBuffered(false);
        }

    public boolean isValidateRoot()
        {
        return true;
        }
    }
