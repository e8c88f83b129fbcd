/*
 * Scrollable text box. The constructor wraps the text once to the menu box width. paint draws the
 * lines from scrollOffset onward and records how many lines remain below, and handleInput uses
 * that count to limit scrolling down. The scroll thumb and arrows appear only while text lies
 * above or below the view.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollText extends TextBase {
    private int    scrollOffset;  // lines scrolled past
    private int    remaining;     // lines below the fold
    private short[] wrappedLines; // wrapped line start/end pairs
    private int    lineCount;     // total line count
    private byte[] text;

    public ScrollText(byte[] _color, byte[] _text) {
        super(_color);
        text = _text;
        wrappedLines = ByteUtil.wrapLines(GameMenu.boxWidth - 1, _text);
        // wrapLines returns one start/end pair per line, so half its length is the line count.
        lineCount = wrappedLines.length / 2;
        scrollOffset = 0;
    }

    public final void handleInput(int operation, int control) {
        if (control == -1) {
            // Up steps one line only above offset 2; from 1 or 2 it jumps straight to the top,
            // e.g. 2 -> 0.
            if (this.scrollOffset > 2) --this.scrollOffset;
            else this.scrollOffset = 0;
        } else if (control == -2) {
            // Down steps one line while more than 3 lines remain hidden, otherwise it jumps by all
            // of them to the end, e.g. 3 remaining -> offset +3.
            if (this.remaining > 3) ++this.scrollOffset;
            else this.scrollOffset += this.remaining;
        } else if (control == -5) {
            this.scrollOffset = 0;
            this.reset();
        }
    }

    public final void paint(Graphics graphics, int parent, int operation) {
        int visibleLines = Game.paintTextList(graphics, text, wrappedLines, false, 0, scrollOffset, false, GameMenu.screenX, GameMenu.screenY, GameMenu.boxWidth, GameMenu.boxHeight, false);
        remaining = lineCount - visibleLines - scrollOffset;
        int barX = GameMenu.screenX + GameMenu.boxWidth + 2;
        int barTop = GameMenu.screenY;
        // The parameters operation and parent are reused as scratch for the box height and thumb
        // height.
        operation = GameMenu.boxHeight;

        // Thumb height and top scale with the box height, e.g. 5 visible of 20 lines in a 100 px
        // box gives 5*100/20+1 = 26 px, and offset 4 puts the top at 20.
        parent = visibleLines * operation / lineCount + 1;
        visibleLines = scrollOffset * operation / lineCount;

        if (this.remaining > 0 || this.scrollOffset > 0) {
            // scroll thumb
            graphics.setColor(0xFF0000);
            graphics.fillRect(barX - 3, barTop + visibleLines, 2, parent);
        }
        if (this.remaining > 0) {
            // down arrow at bottom-right: 5 strokes converging on the tip below
            int x0 = GameMenu.screenX + GameMenu.boxWidth - 8;
            int y0 = GameMenu.screenY + GameMenu.boxHeight - 6;
            int x1 = x0 + 2;
            int y1 = y0 + 5;

            graphics.drawLine(x0, y0, x1, y1);
            graphics.drawLine(x0 + 1, y0, x1, y1);
            graphics.drawLine(x0 + 2, y0, x1, y1);
            graphics.drawLine(x0 + 3, y0, x1, y1);
            graphics.drawLine(x0 + 4, y0, x1, y1);
        }
        if (this.scrollOffset > 0) {
            // up arrow: same shape, tip above the base
            int x0 = GameMenu.screenX + GameMenu.boxWidth - 8;
            int y0 = GameMenu.screenY + 6;
            int x1 = x0 + 2;
            int y1 = y0 - 5;

            graphics.drawLine(x0, y0, x1, y1);
            graphics.drawLine(x0 + 1, y0, x1, y1);
            graphics.drawLine(x0 + 2, y0, x1, y1);
            graphics.drawLine(x0 + 3, y0, x1, y1);
            graphics.drawLine(x0 + 4, y0, x1, y1);
        }
    }
}
