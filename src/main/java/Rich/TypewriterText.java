/*
 * Shows a message one character at a time in a black box with a blinking cursor, paced by the wall
 * clock, then fades the box out and drops the text. start sets the box height and resets all
 * counters. advanceByTime is polled and runs advanceChar once for each 80 ms tick that has
 * elapsed. paint replays every character consumed so far with the same wrapping, so it needs no
 * stored layout. Inline "[x]]" markup picks a palette colour (A–Q), inserts a pause (Z) or draws
 * an image from the images array (digit), and isFinished turns true once the fade ends or reset is
 * called.
 */
package Rich;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TypewriterText {
    private int left;
    private int top;
    private int right;
    private int bottom;

    private int cursorX;
    private int cursorY;

    private String text;
    private Image[] images = null;

    private int charIndex;//nr of chars processed so far

    private int pauseTicks;
    /**
     * Zero or negative; paint draws from top + scrollOffset, so each scroll moves all lines up by
     * one line height.
     */
    private int scrollOffset;
    /**
     * Brightness 255..0 for the border, the text and palette colours, lowered during the fade-out.
     */
    private int fadeAlpha;
    private int blinkTicks;
    private boolean cursorVisible;
    /**
     * Set when a wrap already moved the cursor down, so that a '\n' right after it adds no blank
     * line.
     */
    private boolean lastCharWrapped;
    private Font font;
    private int newlinePauseTicks = 4;
    private int blinkPeriod = 2;
    
    // time tracking for character advancement
    private GameController host;
    private long lastUpdateMillis = 0;
    private long charDelayMillis = 80; // milliseconds per tick
    /**
     * Counts only ticks that consume time; newlines and letter markup advance without adding one.
     */
    private int tickCount = 0; // number of ticks processed

    void reset() {
        images = null;
        text = null;
    }

    /**
     * For a font 12 high, v = 3 and top = 4 this gives 4 + 3 * 13 + 4 = 47, capped at 4 pixels
     * above the screen bottom.
     */
    void setVisibleLines(int v) {
        bottom = top + v * (font.getHeight() + 1) + 4;
        if (bottom > GameCanvas.screenHeight - 4) {
            bottom = GameCanvas.screenHeight - 4;
        }
    }

    /**
     * Callers must use this before the first advance, because the constructor leaves bottom at one
     * and a half screen heights.
     */
    void start(String _text, Image[] _images, int nr_lines) {
        setVisibleLines(nr_lines);
        text = _text;
        lastCharWrapped = false;
        images = _images;

        charIndex = 0;
        pauseTicks = 2;
        scrollOffset = 0;
        fadeAlpha = 255;
        blinkTicks = blinkPeriod;
        cursorVisible = true;

        cursorX = left;
        cursorY = top;
        host.playMusic();
        tickCount = 0;
        lastUpdateMillis = System.currentTimeMillis();
    }

    public TypewriterText(GameController _host, Font _font) {
        host = _host;
        left = 4;
        top = 4;
        font = _font;
        right = GameCanvas.screenWidth - 4;
        bottom = (GameCanvas.screenHeight * 3) / 2;
    }

    /* Moves the cursor to a new line, scrolling the text up when the box is full. */
    private void newLine(int left, int lineHeight) {
        // When the next line would cross bottom, the cursor stays put and the text scrolls up
        // instead.
        cursorX = left;
        cursorY += lineHeight;
        if (cursorY + lineHeight > bottom) {
            cursorY -= lineHeight;
            scrollOffset -= lineHeight;
        }
    }

    /**
     * Advances the typewriter based on real-time elapsed milliseconds.
     */
    void advanceByTime() {
        if (text == null) {
            return;
        }

        // Tick n is due once n * charDelayMillis ms have passed since start, so a stalled frame of
        // 400 ms catches up with five ticks in one call.
        long targetMs = charDelayMillis * tickCount;
        long currentMs = System.currentTimeMillis() - lastUpdateMillis;
        if (currentMs < targetMs) {
            return;// not yet time for the next tick
        }
        // Strictly less: when the elapsed time equals the target exactly, nothing more is
        // processed until more time passes.
        while (targetMs < currentMs) {
            advanceChar();
            targetMs = charDelayMillis * tickCount;
            if (text == null) {
                break;
            }
        }
    }

    /**
     * Advances the typewriter by one tick.
     */
    private void advanceChar() {
        if (text == null) {
            return;
        }

        // blinkTicks runs 2, 1, 0 and then the cursor toggles, so it flips on every third call.
        if (blinkTicks > 0) {
            blinkTicks--;
        } else {
            blinkTicks = blinkPeriod;
            cursorVisible = !cursorVisible;
        }

        // A pending pause uses up one tick per call before any more text is consumed.
        if (pauseTicks > 0) {
            pauseTicks--;
            tickCount++;
            return;
        }

        // Once every character is shown, each tick lowers alpha by 40: 255, 215, 175, 135, 95, 55,
        // 15, then 0 after clamping; the next call clears the text.
        if (charIndex >= text.length()) {
            if (fadeAlpha <= 0) {
                fadeAlpha = 0;
                text = null;
                return;
            } else {
                fadeAlpha -= 40;
                if (fadeAlpha < 0) {
                    fadeAlpha = 0;
                }
                tickCount++;
                return;
            }
        }

        // processing a character might set these
        int increment_cursor = 0;
        int lineHeight = font.getHeight() + 1;

        // process the next character
        char c = text.charAt(charIndex);
        charIndex++;

        if (c == '\n') {
            if (!lastCharWrapped) {
                newLine(left, lineHeight);
            }
            pauseTicks = newlinePauseTicks;
        } else {
            // charIndex now points past the '['; a code char followed by ']' forms markup, and the
            // += 2 below skips both.
            if (c == '[' && charIndex + 1 < text.length() && text.charAt(charIndex + 1) == ']') {
                char color_code = text.charAt(charIndex);
                charIndex += 2;
                // Letter codes move no cursor and take no tick; only 'Z' adds a pause.
                if (color_code >= 'A' && color_code <= 'Z') {
                    if (color_code == 'Z') { // pause
                        pauseTicks = newlinePauseTicks;
                    }
                    return;
                }
                // Digit codes reserve the image width, matching where paint draws the image.
                int img_idx = color_code - '0';
                if (images != null && img_idx < images.length) {
                    increment_cursor = images[img_idx].getWidth();
                }
            } else {
                increment_cursor = font.charWidth(c);
                lastCharWrapped = false;
            }

            cursorX += increment_cursor;
            tickCount++;

            // The glyph that crossed right moves to the next line, with the cursor placed just
            // after it.
            if (cursorX > right) {
                newLine(left + increment_cursor, lineHeight);
            }
            // The 6 matches the cursor block width, so the cursor never pokes past the right edge.
            if (cursorX + 6 > right) {
                newLine(left, lineHeight);
                lastCharWrapped = true;
            }
        }

        // Holds the finished text for 8 ticks, 640 ms at the default delay, before the fade
        // starts.
        if (charIndex >= text.length()) {
            // All characters have been displayed, add pause before fade/disappear
            pauseTicks = newlinePauseTicks * 2;
        }
    }

    boolean isFinished() {
        return (text == null);
    }

    /**
     * Row index is the code minus 'A'; for example 'O' picks {255, 127, 127}.
     */
    private int[][] palette = {//color palette for codes A to Q
        {255, 255, 255},
        {127, 127, 127},
        {255, 0, 0}, {0, 255, 0}, {0, 0, 255}, {255, 255, 0}, {255, 0, 255}, {0, 255, 255},
        {127, 0, 0}, {0, 127, 0}, {0, 0, 127}, {127, 127, 0}, {127, 0, 127}, {0, 127, 127},
        {255, 127, 127}, {127, 255, 127}, {127, 127, 255}
    };

    void paint(Graphics graphics) {
        if (text == null) {
            return;
        }

        int x = left;
        int y = top + scrollOffset;
        int lineHeight = font.getHeight() + 1;
        int index = 0;

        // Draw box: black fill with a red border (fadeAlpha controls red intensity)
        graphics.setColor(0x000000);
        // The border sits one pixel outside the text area on every side.
        graphics.fillRect(left - 1, top - 1, right - left + 2, bottom - top + 2);
        graphics.setColor(fadeAlpha, 0, 0);
        graphics.drawRect(left - 1, top - 1, right - left + 1, bottom - top + 1);

        // Draw text in white, dimmed by fadeAlpha
        graphics.setColor(fadeAlpha, fadeAlpha, fadeAlpha);

        // Draw blinking cursor
        if (cursorVisible) {
            graphics.fillRect(cursorX, cursorY, 6, lineHeight);
        }

        // Replays the characters from the start on every paint, so scrolled-away lines are laid
        // out but not drawn.
        while (index < charIndex) {
            char c = text.charAt(index);
            index++;
            if (c == '\n') {
                x = left;
                y += lineHeight;
                if (y + lineHeight > bottom) {
                    return;
                }
            } else {
                // Only markup whose closing ']' lies inside the consumed range is parsed here;
                // otherwise the '[' is drawn as a plain char.
                if (c == '[' && index + 1 < charIndex && text.charAt(index + 1) == ']') {
                    int color_code = text.charAt(index);
                    switch (color_code) {
                        case 'Z':
                            break;//pause marker, nothing drawn
                        default:
                            if (color_code >= 'A' && color_code <= 'Q') {
                                int palIdx = color_code - 'A';
                                // At fadeAlpha 135, {255, 127, 127} becomes (135, 67, 67) through
                                // integer division.
                                if ((palIdx) < palette.length) {
                                    // Scale color by fadeAlpha
                                    graphics.setColor(
                                            (palette[palIdx][0] * fadeAlpha) / 255,
                                            (palette[palIdx][1] * fadeAlpha) / 255,
                                            (palette[palIdx][2] * fadeAlpha) / 255
                                    );
                                }
                            } else if (color_code >= '0' && color_code <= '9') {
                                int imageIndex = color_code - '0';
                                if (images != null && imageIndex < images.length) {
                                    int increment_x = images[imageIndex].getWidth();
                                    x += increment_x;
                                    if (x > right) {
                                        x = left + increment_x;
                                        y += lineHeight;
                                        if (y + lineHeight > bottom) {
                                            return;
                                        }
                                    }
                                    if (y >= top) {
                                        // Anchored at the right, so the image ends at the advanced
                                        // x.
                                        graphics.drawImage(images[imageIndex], x, y, Graphics.TOP | Graphics.RIGHT);
                                    }
                                }
                            }
                    }
                    index += 2;
                } else {
                    // x moves first and the char is drawn right-anchored, so each glyph fills the
                    // span it just added.
                    int increment_x = font.charWidth(c);
                    x += increment_x;
                    if (x > right) {
                        x = left + increment_x;
                        y += lineHeight;
                        if (y + lineHeight > bottom) {
                            return;
                        }
                    }
                    // Lines scrolled above top are skipped but still move y.
                    if (y >= top) {
                        graphics.drawChar(c, x, y, Graphics.TOP | Graphics.RIGHT);
                    }
                }
            }
        }
    }

    void finish() {
        if (text == null) {
            return;
        }
        if (charIndex >= text.length()) {
            return;
        }
        // Fast-forward: display all characters immediately, but allow fade/disappear
        while (charIndex < text.length()) {
            advanceChar();
        }
        // the ticks fast-forwarded count as done now, so the rest keeps its pace
        lastUpdateMillis = System.currentTimeMillis() - charDelayMillis * tickCount;
        // Do NOT set text = null here, so the box will remain visible
    }
}
