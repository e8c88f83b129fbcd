package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A row showing its label and a text, such as the player's name.
 */
public final class IconEntry extends TextBase {

    private final byte[] text;

    public IconEntry(byte[] label, int maxLength, int style, byte[] text, boolean editable) {
        super(label);
        this.text = text;
    }

    int paintRow(Graphics g, int x, int y) {
        // Draws the text flush right at the box's right edge (anchor 24 is TOP | RIGHT), then lets
        // the row draw its label on the left.
        BitmapFont.drawBytes(g, text, x + GameMenu.boxWidth, y, 24);
        return super.paintRow(g, x, y);
    }
}
