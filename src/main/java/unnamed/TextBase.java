package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A menu screen or one row of it. A screen has a title and rows and is painted in GameMenu's box;
 * fire on a row sends its command, goes back, or opens the row itself as a screen.
 */
public class TextBase {

    public TextBase[] items;

    /** The selected row. */
    public int index;

    /** The screen that opened this one. */
    public TextBase handler;

    private byte[] title;

    byte[] label;

    private int count;

    /** Space before each row, in quarters of the font height. */
    private int[] gaps;

    private byte command;

    private boolean back;

    /**
     * A screen.
     */
    public TextBase(byte[] title, byte[] label) {
        this(label);
        this.title = title;
        // A screen holds at most 8 rows; a ninth addChild overruns the arrays.
        items = new TextBase[8];
        gaps = new int[8];
    }

    /**
     * A row.
     */
    public TextBase(byte[] label) {
        this.label = label;
    }

    public void addChild(TextBase child) {
        addChild(child, 0);
    }

    public void addChild(TextBase child, int gap) {
        // Only for screens: a row made with the one-argument constructor has no items or gaps.
        items[count] = child;
        gaps[count++] = gap;
    }

    /**
     * Fire on this row sends the command to GameMenu.handleCommand.
     */
    public void setStyle(byte command) {
        this.command = command;
    }

    /**
     * Fire on this row goes back to the screen that opened its screen.
     */
    public void setOption(byte selected, int index, byte category) {
        back = true;
    }

    public void dismiss() {
        GameMenu.currentScreen = handler;
    }

    public void reset() {
        dismiss();
    }

    public void handleInput(int keyCode, int action) {
        TextBase row = items[index];
        if (action == -1) {
            // Adds count - 1 rather than subtracting 1 so the result never goes negative. From row
            // 0 of 3, up goes to (0 + 2) % 3 = 2.
            index = (index + count - 1) % count;
        } else if (action == -2) {
            index = (index + 1) % count;
        } else if (action == -5 && row.command != 0) {
            GameMenu.handleCommand(row.command, 0);
        } else if (action == -5 && row.back) {
            dismiss();
        } else if (action == -5 && (row.items != null || row instanceof ScrollText)) {
            // Recording the opener is what lets dismiss() come back here.
            row.handler = this;
            GameMenu.currentScreen = row;
        } else {
            row.change(action);
        }
    }

    /**
     * Left, right or fire on a row that holds a value.
     */
    void change(int action) {
    }

    public void paint(Graphics g, int x, int y) {
        // Anchor 17 is TOP | HCENTER, which centres the title over the box.
        BitmapFont.drawBytes(g, title, x + GameMenu.boxWidth / 2, y, 17);
        y += BitmapFont.fontHeight * 3 / 2;
        for (int i = 0; i < count; i++) {
            // A gap of 2 with a 16-pixel font adds 16 * 2 / 4 = 8 pixels.
            y += gaps[i] * BitmapFont.fontHeight / 4;
            int height = items[i].paintRow(g, x, y);
            if (i == index) {
                // Resets the clip, since a row's paint may leave it narrowed.
                g.setClip(0, 0, 240, 320);
                g.setColor(16776960);
                g.drawRect(x - 3, y - 1, GameMenu.boxWidth + 5, height + 1);
            }
            y += height;
        }
    }

    /**
     * Paints this row's label and returns the row's height.
     */
    int paintRow(Graphics g, int x, int y) {
        BitmapFont.drawBytes(g, label, x, y, 0);
        return BitmapFont.fontHeight;
    }
}
