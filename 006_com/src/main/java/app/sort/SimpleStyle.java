/*
 * Holds fixed style values: two strokes and four colors, returned unchanged whatever node is
 * passed. Serialization starts with a version byte. writeExternal writes version 0 and then the
 * six values, with strokes in AnchorType's own format. readExternal must read them back in that
 * same order.
 */
package app.sort;

import app.io.InvalidFormatException;
import app.layout3.AnchorType;
import app.layout3.DiagramNode;

import java.awt.Color;
import java.awt.Stroke;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class SimpleStyle
    implements StyleProvider, Externalizable {

    private AnchorType borderStroke;
    private Color borderColor;
    private Color borderFillColor;

    private AnchorType lineStroke;
    private Color lineColor;
    private Color fillColor;

    /**
     * All six values are null.
     */
    public SimpleStyle() {
        this(null, null, null);
    }
    
    /**
     * Border values are null; only the line stroke and colors are set.
     */
    public SimpleStyle(AnchorType s, Color lco, Color lfo) {
        this(null, null, null, s, lco, lfo);
    }

    public SimpleStyle(AnchorType bs, Color bco, Color bfo,
        AnchorType s, Color lco, Color lfo) {
        borderStroke = bs;
        borderColor = bco;
        borderFillColor = bfo;
        lineStroke = s;
        lineColor = lco;
        fillColor = lfo;
    }

    /**
     * The node argument is ignored; the stored AnchorType is returned as the stroke.
     */
    public Stroke getBorderStroke(DiagramNode n) {
        return borderStroke;
    }

    public Color getBorderColor(DiagramNode n) {
        return borderColor;
    }

    public Color getBorderFillColor(DiagramNode n) {
        return borderFillColor;
    }

    public Stroke getLineStroke(DiagramNode n) {
        return lineStroke;
    }

    public Color getLineColor(DiagramNode n) {
        return lineColor;
    }

    public Color getFillColor(DiagramNode n) {
        return fillColor;
    }

    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException {
        // Only version 0 is known; any other leading byte throws InvalidFormatException before any
        // field changes.
        switch (in.readByte()) {
            case 0:
                borderStroke = AnchorType.read(in);
                borderColor = (Color)in.readObject();
                borderFillColor = (Color)in.readObject();
                lineStroke = AnchorType.read(in);
                lineColor = (Color)in.readObject();
                fillColor = (Color)in.readObject();
                break;
            default:
                throw new InvalidFormatException();
        }
    }

    public void writeExternal(ObjectOutput out)
        throws IOException {
        // The version byte goes first, matching the switch in readExternal.
        out.writeByte(0);
        AnchorType.write(out, borderStroke);
        out.writeObject(borderColor);
        out.writeObject(borderFillColor);
        AnchorType.write(out, lineStroke);
        out.writeObject(lineColor);
        out.writeObject(fillColor);
    }
    
}
