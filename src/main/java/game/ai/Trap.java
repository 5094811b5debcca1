/*
 * Sprite subclass for map objects whose kind is chosen from the animation index in the
 * constructor. refresh acts only on kind 3. With no saved chest table it adds this object's
 * position to the chest list, and otherwise it restores the stored animation for a matching
 * position. updateTrap advances the animation each call and, in mode 1, disables and disarms the
 * trap when the animation ends.
 */
package game.ai;

import app.anim.GameContext;
import app.anim.Sprite;
import game.core.GameController;

public final class Trap extends Sprite {

    public byte mode = 0;

    public int recordId = 0;

    public byte kind = 0;

    public int[][] cells = null;

    public int[] item = null;

    public boolean armed = true;

    // ─── Constructors ───

    public Trap(GameContext context, int animIndex) {
        super(context, animIndex);
        // Indices not listed leave kind at 0.
        switch (animIndex) {
        case 19:
        case 20:
            kind = 1;
            break;
        case 21:
            kind = 3;
            break;
        case 23:
            kind = 2;
            break;
        case 26:
            kind = 4;
            break;
        case 27:
            kind = 5;
            break;
        case 60:
        case 61:
            kind = 7;
            break;
        case 86:
            kind = 8;
            break;
        case 105:
        case 185:
        case 186:
        case 187:
            kind = 6;
            break;
        }
    }

    /**
     * A short argument selects this overload, so 21 passed as a short gives kind 0, not 3.
     */
    public Trap(GameContext context, short animIndex) {
        super(context, animIndex);
        switch (animIndex) {
        case 108:
            kind = 9;
            break;
        case 183:
            kind = 10;
            break;
        }
    }

    public final void release() {
        super.release();
        cells = null;
        item = null;
    }

    public final void refresh() {
        if (kind == 3) {
            // Builds an entry of x, y, 0 and objectId in pixel units.
            if (GameController.mapSavedChests == null) {
                int[] entry = new int[4];
                entry[0] = getPosX() >> 8;
                entry[1] = getPosY() >> 8;
                entry[3] = objectId;
                GameController.mapChests.addElement(entry);
            } else {
                int tx = getPosX() >> 8;
                int ty = getPosY() >> 8;
                // The table holds groups of four ints: x, y, animation
                for (int i = 0; i < GameController.mapSavedChests.length / 4; i++) {
                    // If the table holds 40, 64, 2 and the trap is at pixel 40, 64, animation 2 is
                    // applied; when several groups match, the last one wins.
                    if (GameController.mapSavedChests[i << 2] == tx && GameController.mapSavedChests[(i << 2) + 1] == ty)
                        applyAnim(GameController.mapSavedChests[(i << 2) + 2]);
                }
            }
        }
    }

    // ─── Frame visual logic ───

    public static void updateTrap(Trap trap) {
        switch (trap.mode) {
        case 1:
            // The trap turns off only when the last frame has one frame left; it is still advanced
            // afterwards.
            if (trap.isLastFrame() && trap.getFramesLeft() == 1) {
                trap.setEnabled(false);
                trap.armed = false;
            }
            break;
        }
        trap.advance(true);
    }
}
