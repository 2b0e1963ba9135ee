package MILE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * The engine: the one canvas of the program. It runs the frame loop, keeps the key state and a
 * persistent 176x220 back buffer that the game draws into, and loads, saves and plays the
 * resources.
 */
final class Graphics extends Canvas implements Runnable {
    static final int WIDTH = 176;
    static final int HEIGHT = 220;
    static final int FRAME_MILLIS = 50;
    // keys pressed this frame, cleared after each frame
    static int keys;
    // keys held down now
    static int keysHeld;
    static final StringBuffer textBuffer = new StringBuffer();
    static boolean musicOn;
    // quit flags: either one ends the loop and the MIDlet
    static boolean exitRequested;
    static boolean exitPending;
    static Graphics canvas;
    static Image buffer;
    static javax.microedition.lcdui.Graphics screen;
    // keys pressed since the last frame began
    static int pendingKeys;
    // keys released before a frame saw them pressed: held for that one frame
    static int pendingReleases;
    // interruptions (bit 1 hidden, bit 2 shown) that the next frame hands to GameFlow.handleEvent
    static int pendingEvents;

    Graphics() {
        setFullScreenMode(true);
        buffer = Image.createImage(WIDTH, HEIGHT);
        screen = buffer.getGraphics();
        canvas = this;
    }

    final void start() {
        new Thread(this).start();
    }

    public final void run() {
        GameFlow.initGame();
        while (!exitRequested && !exitPending) {
            long frameStart = System.currentTimeMillis();
            int events;
            int releases;
            synchronized (this) {
                keys |= pendingKeys;
                pendingKeys = 0;
                releases = pendingReleases;
                pendingReleases = 0;
                events = pendingEvents;
                pendingEvents = 0;
            }
            for (int event = 1; event <= 2; event++) {
                if ((events & 1 << event) != 0) {
                    GameFlow.handleEvent(event);
                }
            }
            GameFlow.updateState();
            keys = 0;
            synchronized (this) {
                keysHeld &= ~(releases & ~pendingKeys);
            }
            repaint();
            serviceRepaints();
            long rest = FRAME_MILLIS - (System.currentTimeMillis() - frameStart);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
            }
        }
        MILEENTRY.midlet.notifyDestroyed();
    }

    protected final void paint(javax.microedition.lcdui.Graphics g) {
        g.drawImage(buffer, 0, 0, 0);
    }

    static final int keyBit(int keyCode, int action) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 0x800 << (keyCode - KEY_NUM0);
        }
        // soft keys as the phone sends them
        if (keyCode == -6) {
            return 0x20;
        }
        if (keyCode == -7) {
            return 0x40;
        }
        switch (action) {
            case UP:
                return 0x1;
            case DOWN:
                return 0x2;
            case LEFT:
                return 0x4;
            case RIGHT:
                return 0x8;
            case FIRE:
                return 0x10;
            default:
                return 0;
        }
    }

    protected final void keyPressed(int keyCode) {
        int bit = keyBit(keyCode, gameAction(keyCode));
        synchronized (this) {
            pendingKeys |= bit;
            keysHeld |= bit;
        }
    }

    protected final synchronized void keyReleased(int keyCode) {
        int bit = keyBit(keyCode, gameAction(keyCode));
        if ((pendingKeys & bit) != 0) {
            pendingReleases |= bit;
        } else {
            keysHeld &= ~bit;
        }
    }

    final int gameAction(int keyCode) {
        try {
            return getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /** Hands an interruption to the game loop, which runs it between two frames. */
    final synchronized void interrupt(int event) {
        pendingEvents |= 1 << event;
    }

    protected final void hideNotify() {
        interrupt(1);
    }

    protected final void showNotify() {
        interrupt(2);
    }

    // transform bits: 1 mirrors left to right, 2 mirrors top to bottom, 3 both
    static final int[] TRANSFORMS = {javax.microedition.lcdui.game.Sprite.TRANS_NONE,
            javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180,
            javax.microedition.lcdui.game.Sprite.TRANS_ROT180};

    /**
     * Copies the w by h region of the sprite at (srcX, srcY) to (x, y). A region reaching past the
     * image is cut to it.
     */
    static final void drawImage(Sprite s, int x, int y, int w, int h, int srcX, int srcY, int transform) {
        if (s == null) {
            return;
        }
        if (srcX < 0) {
            w += srcX;
            x -= srcX;
            srcX = 0;
        }
        if (srcY < 0) {
            h += srcY;
            y -= srcY;
            srcY = 0;
        }
        w = Math.min(w, s.width - srcX);
        h = Math.min(h, s.height - srcY);
        if (w > 0 && h > 0) {
            screen.drawRegion(s.image, srcX, srcY, w, h, TRANSFORMS[transform & 3], x, y, 0);
        }
    }

    static final void fillRect(int x, int y, int w, int h, int rgb) {
        screen.setColor(rgb & 0xFFFFFF);
        screen.fillRect(x, y, w, h);
    }

    static final void drawLine(int x1, int y1, int x2, int y2, int rgb) {
        screen.setColor(rgb & 0xFFFFFF);
        screen.drawLine(x1, y1, x2, y2);
    }

    static final void outlineRect(int x, int y, int w, int h, int rgb) {
        screen.setColor(rgb & 0xFFFFFF);
        screen.drawRect(x, y, w, h);
    }

    static final void setClip(int x, int y, int w, int h, int a, int b) {
        screen.setClip(x, y, w, h);
    }

    /** Draws the text buffer with the font; y is the top of the line. */
    static final void drawText(TextFont f, int x, int y) {
        if (TextFont.alignment == 1) {
            x -= textWidth(f) / 2;
        }
        screen.setFont(f.font);
        screen.setColor(f.color);
        for (int i = 0; i < textBuffer.length(); i++) {
            char c = textBuffer.charAt(i);
            screen.drawChar(c, x, y, 0);
            x += f.advance(c);
        }
    }

    static final int textWidth(TextFont f) {
        int w = 0;
        for (int i = 0; i < textBuffer.length(); i++) {
            w += f.advance(textBuffer.charAt(i));
        }
        return w;
    }

    static final InputStream openStream(String path) {
        return canvas.getClass().getResourceAsStream(path);
    }

    /** Loads path + ".png"; null when there is no such image. */
    static final Sprite loadSprite(String path) {
        try {
            return new Sprite(Image.createImage(path + ".png"));
        } catch (Exception e) {
            return null;
        }
    }

    /** Reads the font's size and style (decimal) and its colour (hex), separated by spaces. */
    static final TextFont loadFont(String path) {
        int[] values = new int[3];
        try {
            InputStream in = openStream(path);
            StringBuffer text = new StringBuffer();
            int ch;
            while ((ch = in.read()) != -1) {
                text.append((char) ch);
            }
            in.close();
            String s = text.toString().trim() + " ";
            int start = 0;
            for (int n = 0; n < 3; n++) {
                int end = s.indexOf(' ', start);
                values[n] = Integer.parseInt(s.substring(start, end).trim(), n == 2 ? 16 : 10);
                start = end + 1;
            }
        } catch (Exception e) {
        }
        return new TextFont(Font.getFont(Font.FACE_SYSTEM, values[1], values[0]), values[2]);
    }

    static final MediaPlayerWrapper loadSound(String name) {
        MediaPlayerWrapper sound = new MediaPlayerWrapper();
        try {
            sound.player = Manager.createPlayer(openStream(name), "audio/x-wav");
            sound.player.realize();
        } catch (Exception e) {
        }
        return sound;
    }

    /** Starts the sound with the loop count (-1 without end), only while the sound is on. */
    static final void playSound(MediaPlayerWrapper s, int loops) {
        if (!musicOn || s == null || s.player == null) {
            return;
        }
        try {
            s.stopPlayer();
            s.player.setLoopCount(loops);
            s.player.start();
        } catch (Exception e) {
        }
    }

    /** Stops the sound. */
    static final void stopSound(MediaPlayerWrapper s) {
        if (s != null) {
            s.stopPlayer();
        }
    }

    /** Saves the game data as the one record of the store. */
    static final void saveData(String store) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            GameFlow.saveGameData(new DataOutputStream(bytes));
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(store, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** Loads the game data from the store; with no record nothing changes. */
    static final void loadData(String store) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            if (rs.getNumRecords() > 0) {
                byte[] data = rs.getRecord(1);
                GameFlow.loadGameData(new DataInputStream(new ByteArrayInputStream(data)));
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
