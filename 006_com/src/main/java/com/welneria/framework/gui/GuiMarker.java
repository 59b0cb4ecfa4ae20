package com.welneria.framework.gui;

/**
 * Declares no fields or methods; only the type itself exists.
 */
class GuiMarker
{
}
