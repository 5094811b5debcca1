package game.ai;

import app.anim.GameContext;
import app.anim.Sprite;
import app.anim.TileMap;
import app.gfx.Painter;
import game.core.GameScreen;
import game.core.GameTables;

public final class Creature extends Sprite {

    public byte hitStatus = 0;
    public byte hitAnim = 5;
    public byte typeId = 0;

    // ─── Runtime state ───

    // Monster this creature is attached to
    Monster owner = null;

    Creature partner = null;

    // Extra layer drawn 5 pixels above the creature
    public Sprite attached = null;

    public int originX;

    public int originY;

    public int velocityY;

    public int velocityX;

    public int speed = 1280;

    public boolean landed = false;

    public int frame = 0;

    public int power = 0;

    public int delay = 0;

    // Explosion position in fixed point (8 fractional bits)
    public int worldX = 0;

    public int worldY = 0;

    public byte stage = 0;

    public boolean dataShot = false;

    public byte shotPattern = 0;

    public int effectTicks = 0;

    public boolean exploding = false;

    public byte shooterDir = 0;

    /**
     * Starts on frame 13 when GameTables.chance(50) holds, otherwise on frame 14.
     */
    public Creature(GameContext context, short animIndex) {
        super(context, animIndex);
        if (GameTables.chance(50)) {
            frame = 13;
            return;
        }
        frame = 14;
    }

    // ─── Methods ───

    // ─── Render ───

    /**
     * While exploding, plays the shared effect at the explosion position instead of the creature.
     * Otherwise draws the creature and then the attached layer, if any.
     */
    public final void drawLayer(Painter painter, int renderX, int renderY, boolean flipped, short[] palette) {
        // Positions are fixed point, so worldX 0x5000 is pixel 80, and with a view X of 32 the
        // effect is drawn at screen x 48.
        if (exploding) {
            GameScreen.subScreen.ticker.draw(painter, (worldX >> 8) - TileMap.getViewX(),
                    (worldY >> 8) - TileMap.getViewY(), null);
            // The check comes after the draw, so the last frame is still shown before exploding
            // clears. The shared ticker is then moved to frame effectTicks.
            if (GameScreen.subScreen.ticker.isLastFrame() && GameScreen.subScreen.ticker.getFramesLeft() == 1)
                exploding = false;
            effectTicks++;
            GameTables.seekFrame(GameScreen.subScreen.ticker, effectTicks);
            return;
        }
        super.drawLayer(painter, renderX, renderY, flipped, palette);
        if (attached != null) {
            // After its last frame the attached layer is no longer drawn, but it is kept until
            // release().
            if (!attached.isLastFrame()) {
                attached.draw(painter, renderX, renderY - 5, palette);
                attached.advance(true);
            }
        }
    }

    // ─── Factory ───

    /**
     * Creates a new Creature of the given type with the animation belonging to that type.
     */
    public static Creature create(int subtype) {
        // Unknown subtypes fall back to animation 0. Subtypes 7 and 8, 9, 10 and 18, and 11 to 14
        // share animations.
        int animId = 0;
        switch (subtype) {
            case 0: animId = 22; break;
            case 1: animId = 23; break;
            case 2: animId = 41; break;
            case 3: animId = 53; break;
            case 4: animId = 106; break;
            case 5: animId = 46; break;
            case 6: animId = 168; break;
            case 7:
            case 8: animId = 167; break;
            case 9:
            case 10:
            case 18: animId = 173; break;
            case 11:
            case 12:
            case 13:
            case 14: animId = 112; break;
            case 15: animId = 40; break;
            case 16: animId = 182; break;
            case 17: animId = 39; break;
            default: animId = 0; break;
        }
        Creature c = new Creature(GameScreen.subScreen.sceneFile, (short) animId);
        c.typeId = (byte) subtype;
        return c;
    }

    // ─── Attach to the owning monster ───

    /**
     * Attaches this creature to the given monster and moves it there.
     * Type 6 is placed above the monster, to one side depending on the monster.
     */
    public final void attachTo(Monster target) {
        this.owner = target;
        // The offsets are fixed point: 0x1200 is 18 pixels to the side and 0x4900 is 73 pixels up.
        // Parity 0 puts the creature on the right.
        if (typeId == 6) {
            if (UnitAi.parityOf(target) == 0) {
                setPosition(target.getPosX() + 0x1200, target.getPosY() - 0x4900);
            } else {
                setPosition(target.getPosX() - 0x1200, target.getPosY() - 0x4900);
            }
        } else {
            // Only non-type-6 creatures reset their origin, so type 6 keeps its previous origin.
            setPosition(target.getPosX(), target.getPosY());
            setOrigin(target.getPosX(), target.getPosY());
        }
    }

    // ─── Release ───

    public final void release() {
        super.release();
        // Clearing the field keeps a second release() from releasing the attached layer again.
        if (attached != null) {
            attached.release();
            attached = null;
        }
    }

    public final void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }
}
