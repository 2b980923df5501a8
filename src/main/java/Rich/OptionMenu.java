package Rich;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Centered popup list of text items with per-item enable flags. The selection is reported 1-based
 * when the menu closes, and Nokia DirectGraphics is used to mirror the cursor arrow.
 */
public class OptionMenu {

    private String[] items = null;
    private boolean[] itemEnabled = null;

    /*Drawing stuff*/
    private Font font;
    // positioning
    private int menuX;
    private int menuY;
    private int menuWidth;
    private int menuHeight;
    private int arrowSize;
    // graphics
    private Image itemFill;
    private Image softKeyArrows;
    private Image rightArrow;
    private static final int MODE_NONE = 0;
    private static final int MODE_FIRST = 1;
    private static final int MODE_SECOND = 2;
    private static final int MODE_THIRD = 3;
    private int itemHeight;

    private void drawItem(int x, int y, int w, int h, Graphics g, boolean curr, boolean active, String str) {
        // Fill background
        g.setColor(0xDAAC9A);
        g.fillRect(x, y, w, h);
        //now draw sequential images with plain images.
        int increment_x = itemFill.getWidth();
        {//compute bounds to center image-stripe.
            // Tiles itemFill as many whole times as fit and centers the stripe. For example, w=100
            // with a 12 px tile gives 8 tiles and a 2 px gap on each side.
            int nrIncrem = w / increment_x;
            int start_x = x + ((w - (nrIncrem * increment_x)) >> 1);
            int start_y = y + (h >> 1);
            for (int i = 0; i < nrIncrem; i++) {
                g.drawImage(itemFill, start_x, start_y, Graphics.VCENTER | Graphics.LEFT);
                start_x += increment_x;
            }
        }
        int str_w = (str.length() > 0)? font.stringWidth(str):0;
        int str_x = x + ((w - str_w) >> 1);
        int str_y = y + ((h - font.getHeight()) >> 1);
        // drawn with a bevel border
        if (!curr) {
            g.setColor(0xFFE6E6);
            g.drawLine(x, y + 1, x, y + h - 2);
            g.drawLine(x + 1, y, x + w - 2, y);
            g.setColor(0x785A5A);
            g.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1);
            g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2);
        } else {
            //draw cursor.
            g.drawImage(rightArrow, str_x - 3 + arrowOffsets[arrowFrame], y + (h >> 1), Graphics.VCENTER | Graphics.RIGHT);
            // The cursor is two arrows beside the text. arrowOffsets moves the left one left and
            // the right one right by up to 4 px, so they pulse outward. The right arrow is the
            // same image mirrored.
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            dg.drawImage(rightArrow,
                    str_x + str_w + 3 - arrowOffsets[arrowFrame], y + (h >> 1), Graphics.VCENTER | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        }

        // if enabled, text drawn "embossed" with highlight to pop up.
        // if disabled, text is just drawn grey.

        g.setColor(0xFFFFFF);
        // The white copy at +1,+1 is drawn first and the coloured copy then covers it, leaving a
        // one-pixel highlight. Swapping the order would hide the text colour.
        g.drawString(str, str_x + 1, str_y + 1, Graphics.TOP | Graphics.LEFT);
        if (active) {
            //embossed
            if (curr) {
                g.setColor(0xBF0000);
            } else {
                g.setColor(0x000000);
            }
        } else {
            //disabled
            g.setColor(0x7F7F7F);
        }
        g.drawString(str, str_x, str_y, Graphics.TOP | Graphics.LEFT);
    }

    /*menu state*/
    private int selected = 0;
    private int[] arrowOffsets = {0, -1, -2, -3, -4, -3, -2, -1, 0};
    private int arrowFrame = 0;
    private boolean open = false;

    boolean isOpen() {
        return open;
    }

    int pollSelection() {
        // Opening or closing changes the whole screen, so the next repaintArea must repaint
        // everything, not only the menu rectangle.
        dirty = true;//force a full repaint
        if (open) {
            // menu was open: close it and report the chosen item
            open = false;
            // 1-based, so 0 stays free for "closed, nothing chosen" in handleKey.
            return (selected + 1);
        } else {
            open = true;
            return -1;//not yet selected
        }
    }

    /* selects new option, prev or not*/
    void selectPrevious() {
        selected--;
        if (selected < 0) {
            selected = items.length - 1;
        }
        // Bounds the search to one pass over the list so it ends even when every item is disabled.
        // In that case selected is left on a disabled item.
        int tries = items.length;
        while (!itemEnabled[selected]) {
            if (--tries > 0) {//wrap around, past a disabled first item too
                selected = (selected > 0)? selected - 1 : items.length - 1;
            } else {
                break;//if all disabled, i am stuck
            }
        }
    }

    void selectNext() {
        selected++;
        if (selected >= items.length) {
            selected = 0;
        }
        // One pass at most, as in selectPrevious. With every item disabled, selected stays on a
        // disabled item.
        int tries = items.length;
        while (!itemEnabled[selected]) {
            if (--tries > 0) {//wrap around, past a disabled last item too
                selected = (selected + 1 < items.length)? selected + 1 : 0;
            } else {
                break;//if all disabled, i am stuck
            }
        }
    }

    void stepArrowAnimation() {
        // NOTE: repeating for a flicker-effect.
        if (!open) {
            return;
        }
        // Frames run 0 to 8 and then wrap. The animation is frozen while the menu is closed.
        if (arrowFrame + 1 < arrowOffsets.length) {
            arrowFrame++;
        } else {
            arrowFrame = 0;
        }
    }
    private boolean dirty = true;

    void repaintArea(Canvas canvas) {
        // After a state change the whole screen is repainted once. Later calls only repaint the
        // menu rectangle.
        if (dirty) {
            canvas.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            dirty = false;
        } else {
            canvas.repaint(menuX, menuY, menuWidth, menuHeight);
        }
    }

    boolean isDirty() {
        return dirty;
    }

    public OptionMenu(String[] _items, boolean _itemEnabled[], Image _itemFill, Font f) throws Exception {
        items = _items;
        itemEnabled = _itemEnabled;
        softKeyArrows = Image.createImage("/mmm.png");
        itemFill = _itemFill;
        font = f;
        arrowSize = softKeyArrows.getHeight();
        rightArrow = Image.createImage("/msl.png");
        //important: menu width is dependent of longest item.
        int str_w = 0;
        for (int i = 0; i < items.length; i++) {
            int cand_w = (items[i].length() > 0)? font.stringWidth(items[i]):0;
            if (str_w < cand_w) {
                str_w = cand_w;
            }
        }
        // For example, a longest item of 60 px with a 7 px arrow gives 60 + (7 + 8) * 2 + 2 = 92
        // px.
        menuWidth = str_w + (rightArrow.getWidth() + 8) * 2 + 2;//arrow + 8 margin on each side, + 2*1 border
        itemHeight = font.getHeight() + 6;//3 margin
        menuHeight = itemHeight * items.length + 4;//2 margin
        menuX = (GameCanvas.screenWidth - menuWidth) >> 1;
        menuY = (GameCanvas.screenHeight - menuHeight) >> 1;
    }

    /**
     * Handles raw key codes for the menu and updates the selected item accordingly.
     * @return The index of the selected item (1-based), -1 while the menu is open, or 0 while it is closed.
     */
    int handleKey(int keyCode) {
        // Raw key codes. -6 toggles the menu: it opens it (returning -1) or closes it and reports
        // the 1-based choice. -10 reports the choice only while open. -7 closes without reporting
        // and still returns -1 for that call. -2 and -1 move the selection only while open.
        switch (keyCode) {
            case -10:
                if (isOpen()) {
                    return pollSelection();
                }
                break;
            case -7:
                if (isOpen()) {
                    pollSelection();
                    return -1;
                }
                break;
            case -6:
                return pollSelection();
            case -2:
                if (isOpen()) {
                    selectNext();
                    return -1;
                }
                break;
            case -1:
                if (isOpen()) {
                    selectPrevious();
                    return -1;
                }
                break;
            default:
                break;
        }
        // Any other key gives -1 while open and 0 while closed.
        return (isOpen())? -1:0;
    }

    void paint(Graphics g, int showRightKey) {

        int sx = GameCanvas.screenWidth - 1 - arrowSize;
        int sy = GameCanvas.screenHeight - 1;//bottom border contains arrow
        if (!open) {
            // just show that arrow on left shines
            g.setClip(1, sy - arrowSize, arrowSize, arrowSize);
            g.drawImage(softKeyArrows, 1 - (arrowSize << 1), sy, Graphics.BOTTOM | Graphics.LEFT);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        } else {
            {
                g.setClip(1, sy - arrowSize, arrowSize, arrowSize);
                g.drawImage(softKeyArrows, 1, sy, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (showRightKey!=0) {
                g.setClip(sx, sy - arrowSize, arrowSize, arrowSize);
                // Shifted by one frame so the second frame lands in the clip at the right corner.
                g.drawImage(softKeyArrows, sx - arrowSize, sy, Graphics.BOTTOM | Graphics.LEFT);
            }
            // Restore the full clip, or the menu drawn next would be cut to the arrow square.
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Fill menu background
            g.setColor(0x3F3F3F);
            // The background is offset 2 px right and down while the border starts at menuX, so a
            // 2 px dark rim shows past the border at right and bottom.
            g.fillRect(menuX + 2, menuY + 2, menuWidth - 2, menuHeight - 2);
            g.setColor(0x000000);
            g.drawRect(menuX, menuY, menuWidth - 3, menuHeight - 3);

            // Draw items stacked below each other
            int margin = 1;
            int y = menuY + margin;
            int x = menuX + margin;
            g.setFont(font);
            for (int i = 0; i < items.length; i++) {
                // Items sit 1 px inside the border and are menuWidth-4 wide, ending on the
                // border's right edge. The stacked items end on its bottom edge because of the +4
                // in menuHeight.
                drawItem(x, y, menuWidth - 4, itemHeight, g, (i == selected), itemEnabled[i], items[i]);
                y += itemHeight;
            }
        }
    }
}
