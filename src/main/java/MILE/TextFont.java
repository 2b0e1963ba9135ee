package MILE;

import javax.microedition.lcdui.Font;

/**
 * A font of the engine: a device font with a colour, read by Graphics.loadFont from a resource
 * that holds three numbers: the size (Font.SIZE_*), the style (Font.STYLE_*) and the colour in hex.
 */
final class TextFont {
    // 0: drawText's x is the left edge of the text, 1: its horizontal centre
    static int alignment = 0;
    Font font;
    int color;
    // height of one line of text
    int lineHeight;
    // extra pixels between two glyphs
    int letterSpacing = 0;
    // width of a space, 0 for the font's own
    int spaceWidth = 0;

    TextFont(Font font, int color) {
        this.font = font;
        this.color = color;
        lineHeight = font.getHeight();
    }

    final int advance(char c) {
        return (c == ' ' && spaceWidth > 0 ? spaceWidth : font.charWidth(c)) + letterSpacing;
    }
}
