package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A setting row. Left and right change its value within its range and send
 * GameMenu.handleCommand(action, value * step); fire on an editable row steps it round. The value
 * shows as a text, a number, a colour or a character portrait.
 */
public final class ValueEntry extends SpawnSlot {

    public int value;

    public boolean editable;

    private final byte action;

    private int min;

    private int count;

    private int step = 1;

    private int firstText = -1;

    private boolean colour;

    private Image image;

    private int frameWidth;

    private int frameHeight;

    /**
     * Shows text first + value, for value 0 to count - 1.
     */
    public ValueEntry(byte[] label, int first, int count, boolean editable, byte action, int value) {
        // Keeps min at 0 and step at 1, so value indexes texts first to first + count - 1.
        this(label, action, value, count);
        firstText = first;
        this.editable = editable;
    }

    /**
     * Shows value * step, for value min to min + count - 1; the setting passed in is value * step.
     */
    public ValueEntry(byte[] label, int min, int count, int step, byte[] bytes, boolean editable, byte action, int value) {
        // Stores the setting divided by step. A level of 50 with step 10 is kept as 5, and 5 * 10
        // is shown and sent.
        this(label, action, value / step, count);
        this.min = min;
        this.step = step;
        this.editable = editable;
    }

    /**
     * A colour of Army.teamColors.
     */
    public ValueEntry(byte[] label, byte action, int value) {
        // One value per team colour, so value always indexes Army.teamColors.
        this(label, action, value, Army.teamColors.length);
        colour = true;
    }

    /**
     * A frame of a sheet of frames stacked top to bottom.
     */
    public ValueEntry(byte[] label, Image image, int frameWidth, int frameHeight, byte action, int value) {
        // The frame count is the sheet height over the frame height: a 160-pixel sheet of 40-pixel
        // frames gives values 0 to 3. With no image there is one value.
        this(label, action, value, image == null ? 1 : image.getHeight() / frameHeight);
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        canSpawn = true;
    }

    private ValueEntry(byte[] label, byte action, int value, int count) {
        super(label);
        this.action = action;
        this.value = value;
        this.count = count;
    }

    void change(int action) {
        int max = min + count - 1;
        if (action == -3 && value > min) {
            value--;
        } else if (action == -4 && value < max) {
            value++;
        } else if (action == -5 && editable) {
            // Fire wraps from max back to min; left and right stop at the ends.
            value = value < max ? value + 1 : min;
        } else {
            return;
        }
        // Sends the scaled setting, not the raw value, and only when the value changed or fire
        // stepped it.
        GameMenu.handleCommand(this.action, value * step);
    }

    int paintRow(Graphics g, int x, int y) {
        int right = x + GameMenu.boxWidth;
        int height = super.paintRow(g, x, y);
        if (frameHeight > 0) {
            g.setClip(right - frameWidth, y, frameWidth, frameHeight);
            if (image != null) {
                // Shifts the sheet up by value frames so the clip shows frame value alone.
                g.drawImage(image, right - frameWidth, y - value * frameHeight, 20);
            }
            // The clip is opened before the border, which lies one pixel outside the frame.
            g.setClip(0, 0, 240, 320);
            g.setColor(Army.teamColors[Settings.playerColor]);
            g.drawRect(right - frameWidth - 1, y - 1, frameWidth + 1, frameHeight + 1);
            // Two pixels taller than the frame to take in the border.
            return frameHeight + 2;
        }
        if (firstText >= 0) {
            BitmapFont.drawBytes(g, Game.texts[firstText + value], right, y, 24);
        } else if (colour) {
            g.setClip(0, 0, 240, 320);
            g.setColor(Army.teamColors[value]);
            // A 30-pixel swatch, inset 2 pixels from the top and bottom of the row.
            g.fillRect(right - 30, y + 2, 30, height - 4);
        } else {
            BitmapFont.drawBytes(g, ByteUtil.toDecimalBytes(value * step), right, y, 24);
        }
        return height;
    }
}
