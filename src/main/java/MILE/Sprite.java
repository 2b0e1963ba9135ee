package MILE;

import javax.microedition.lcdui.Image;

/**
 * An image loaded by the engine; frames are laid out as a grid inside it and picked by the
 * region that Graphics.drawImage is given.
 */
final class Sprite {
    int width;
    int height;
    Image image;

    Sprite(Image image) {
        this.image = image;
        width = image.getWidth();
        height = image.getHeight();
    }
}
