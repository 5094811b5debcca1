/*
 * Drives scripted scene characters and a two-phase tutorial. The script runner calls each instance
 * through execute with a command number, while the static updateTutorial and playStoryEvent move a
 * shared story counter forward. Each frame, updateAngel moves an instance toward a tile target and
 * finishes its appear or vanish animation, and drawLayer paints it with emote icons and glow
 * overlays. Most commands read or write static state on GameController, Hero, GameScreen and
 * TileMap, and many pause the script with waitFrames so the effect can play out. The tutorial
 * advances only when cooldown is zero and the gate for the current step is met.
 */
package game.ai;

import app.anim.GameContext;
import app.anim.Sprite;
import app.anim.TileMap;
import app.gfx.Painter;
import app.script.ExecContext;
import app.script.CommandHandler;
import app.script.ScriptRunner;
import util2.MathUtils;
import game.core.CommandDispatcher;
import game.core.GameController;
import game.core.GameScreen;
import game.core.GameTables;
import game.core.GameText;
import game.core.MainMenu;
import game.core.ShopManager;

/**
 * 由脚本控制的场景角色精灵，负责教程剧情的推进以及脚本命令的执行。
 */
public final class Angel extends Sprite implements CommandHandler, GameText {

    public ScriptRunner script = null;

    /**
     * Set by command 45 and cleared by updateAngel once the sprite's tile equals (targetX,
     * targetY).
     */
    public boolean moving = false;
    /**
     * Target column in tiles; command 45 clamps it to at most mapWidth - 1, and updateAngel
     * compares it to posX >> 8 divided by tileHeight.
     */
    public int targetX = 0;
    /**
     * Target row in tiles, clamped by command 45 to at most mapHeight - 1.
     */
    public int targetY = 0;
    /**
     * Pixels moved per updateAngel call; it is shifted left by 8 to match the fixed-point
     * position, and it also divides the tile distance in command 45's wait estimate.
     */
    public int speed = 0;

    /**
     * Emote icon state set by command 43: drawLayer shows animation iconFrame above the sprite and
     * counts iconTicks once per draw until it reaches iconDuration.
     */
    public boolean iconActive = false;
    public byte iconFrame = -1;
    public int iconTicks = 0;
    public int iconDuration = 50;

    /**
     * Number of updateTutorial calls to skip before the next step may advance; story events set it
     * to 20 or 10 to give an animation or a menu change time to play.
     */
    public static int cooldown = 0;

    /**
     * While appearing is set, updateAngel switches back to animation 0 when animation 1 ends;
     * vanishing does the same and then disables the sprite.
     */
    private boolean appearing = false;
    private boolean vanishing = false;

    /**
     * Object id of the character that drawLayer marks with emote animation 4 while no dialog is
     * open.
     */
    public static int nearbyId = -1;
    /**
     * Reset to 0 when tutorial phase 1 reaches step 3.
     */
    public static int killCount = 0;

    /**
     * Last drawn instance whose objectId matches GameController.trackedId, refreshed in drawLayer.
     */
    public static Angel trackedNpc = null;
    public static Angel nearbyNpc = null;
    /**
     * Glow animation index for the sprite with objectId 17; 0 draws no board glow.
     */
    public static byte boardState = 0;

    public static String[] nameList = { "诺亚", "莉莉", "贝尔芬格", "阿斯莫德",
            "亚巴顿", "碧莲", "路西法", "加百列", "拉斐尔", "米凯尔", "尤列尔", "利维坦", "萨马尔", "贝鲁塞巴布",
            "玛蒙", "任务板" };

    /**
     * Glow animation frame for this instance, cycling from 0 to 99 and shared by both of its glow
     * overlays.
     */
    private int frame = 0;

    /**
     * Set by command 4 (argument 1 shows, anything else hides) to draw glow animation 0 over the
     * sprite.
     */
    public boolean showing = false;

    static {
        // 未使用的相邻格偏移表
        int[][] offsets = {
                { 0, -2 }, { -1, -1 }, { 0, -1 }, { 1, -1 },
                { -2, 0 }, { -1, 0 }, { 1, 0 }, { 2, 0 },
                { -1, 1 }, { 0, 1 }, { 1, 1 }, { 0, 2 } };
    }

    /**
     * Tutorial position: phase 0 runs steps up to 17 and phase 1 up to 60. updateTutorial
     * increments step before playing it, so event N plays when leaving step N - 1.
     */
    public static int step = 0;
    public static int phase = 0;

    /**
     * Gate for leaving phase 1 step 3; playStoryEvent case 3 sets it false, so the tutorial waits
     * at that step until it is true again.
     */
    public static boolean canAdvance = true;

    /**
     * Both constructors pass id to Sprite; the short overload is chosen by calls that cast the id
     * to short, as the tutorial does when it spawns its guide.
     */
    public Angel(GameContext context, int id) {
        super(context, id);
    }

    private Angel(GameContext context, short id) {
        super(context, id);
    }

    /**
     * Positions are fixed point with 8 fractional bits, so >> 8 gives pixels and dividing by
     * tileHeight gives the tile; tileHeight is used for both axes. Movement finishes the column
     * first and then the row, moving one axis per call.
     */
    public static void updateAngel(Angel angel) {
        if (angel.moving) {
            int tx = (angel.getPosX() >> 8) / TileMap.tileHeight;
            int ty = (angel.getPosY() >> 8) / TileMap.tileHeight;
            if ((tx - angel.targetX) != 0) {
                // Within one tile of the target, the axis snaps to the target tile's top-left edge
                // instead of stepping; e.g. with tileHeight 16, moving from tile 7 toward tile 8
                // sets x straight to 128 pixels.
                if (MathUtils.abs(tx - angel.targetX) <= 1) {
                    angel.setPosition(angel.targetX * TileMap.tileHeight << 8, angel.getPosY());
                } else if (tx > angel.targetX) {
                    // More than one tile away, the sprite steps speed pixels toward the target.
                    angel.setPosition(angel.getPosX() - (angel.speed << 8), angel.getPosY());
                } else {
                    angel.setPosition(angel.getPosX() + (angel.speed << 8), angel.getPosY());
                }
            } else if ((ty - angel.targetY) != 0) {
                if (MathUtils.abs(ty - angel.targetY) <= 1) {
                    angel.setPosition(angel.getPosX(), angel.targetY * TileMap.tileHeight << 8);
                } else if (ty > angel.targetY) {
                    angel.setPosition(angel.getPosX(), angel.getPosY() - (angel.speed << 8));
                } else {
                    angel.setPosition(angel.getPosX(), angel.getPosY() + (angel.speed << 8));
                }
            }
            // The tile is recomputed after the move so that movement stops on the same call that
            // lands on the target.
            int currentX = (angel.getPosX() >> 8) / TileMap.tileHeight;
            int currentY = (angel.getPosY() >> 8) / TileMap.tileHeight;
            if (currentX == angel.targetX && currentY == angel.targetY) {
                angel.moving = false;
            }
        }

        // An animation counts as ended when animation 1 is on its last frame with one tick left,
        // so the switch to animation 0 happens on that final tick.
        if (!angel.appearing) {
            if (angel.vanishing) {
                if (angel.getAnimIndex() == 1 && angel.isLastFrame() && angel.getFramesLeft() == 1) {
                    angel.applyAnim(0);
                    // Vanishing disables the sprite after resetting it to animation 0, so
                    // drawLayer stops painting it.
                    angel.setEnabled(false);
                    angel.vanishing = false;
                }
            }
        } else if (angel.getAnimIndex() == 1 && angel.isLastFrame() && angel.getFramesLeft() == 1) {
            angel.applyAnim(0);
            angel.appearing = false;
        }
        // The animation advances on every call, after any switch above.
        angel.advance(true);
    }

    /**
     * Runs during drawing, so trackedNpc and the flash are updated even for disabled sprites;
     * everything after the enabled check draws only for enabled sprites.
     */
    public final void drawLayer(Painter painter, int x, int y, boolean flip, short[] clipRect) {
        if (this.objectId == GameController.trackedId) {
            trackedNpc = this;
        }
        GameController.drawFlash(painter);
        if (!enabled) {
            return;
        }
        super.drawLayer(painter, x, y, flip, clipRect);
        if (iconActive) {
            // iconDuration counts draw calls, not time: with 50, the icon is drawn on 50 calls
            // (ticks 0 to 49) and cleared on the 51st.
            if (iconTicks >= iconDuration) {
                iconActive = false;
            } else {
                GameController.emoteSprite.applyAnim(iconFrame);
                // Icons sit 10 pixels right of and 53 pixels above the draw point; the glow uses
                // 55 pixels above.
                GameController.emoteSprite.draw(painter, x + 10, y - 53, null);
                iconTicks++;
            }
        }
        // The nearby marker is hidden while a dialog is open.
        if (this.objectId == nearbyId && !GameController.dialogActive) {
            GameController.emoteSprite.applyAnim(4);
            GameController.emoteSprite.draw(painter, x + 10, y - 53, null);
        }
        // Glow animation 0 marks the tracked character or one switched on by command 4.
        if (this.objectId == GameController.trackedId || showing) {
            GameController.glowSprite.setAnim(0);
            drawGlow(painter, x, y);
        }
        // Object 17 can show a second glow whose animation is boardState; if that object is also
        // tracked, frame advances twice in one draw.
        if (this.objectId == 17 && boardState > 0) {
            GameController.glowSprite.setAnim(boardState);
            drawGlow(painter, x, y);
        }
    }

    /**
     * Seeks the shared glow sprite to this instance's own frame before drawing, so each instance
     * keeps its own glow timing even though the sprite object is shared.
     */
    private void drawGlow(Painter painter, int x, int y) {
        GameTables.seekFrame(GameController.glowSprite, frame);
        GameController.glowSprite.draw(painter, x, y - 55, null);
        frame++;
        // Wrapping at 100 keeps frame within 0 to 99.
        if (frame >= 100) {
            frame = 0;
        }
    }

    /**
     * Called repeatedly; each call either counts cooldown down or tries to move one step forward
     * in the current phase, never more than one step per call.
     */
    public static void updateTutorial() {
        if (cooldown > 0) {
            cooldown--;
        } else {
            if (phase == 0) {
                // Phase 0: step 10 waits until the hero has cleared all four direction prompts
                // raised by event 10; every other step waits until no dialog or shop is open.
                if (step != 10) {
                    if (!GameController.dialogActive && !GameController.shopOpen) {
                        step++;
                        // Reaching 17 ends phase 0 by clearing angelRefresh instead of playing an
                        // event.
                        if (step != 17) {
                            playStoryEvent(phase, step);
                        } else {
                            GameController.angelRefresh = false;
                        }
                    }
                } else if (!Hero.awaitDown && !Hero.awaitLeft && !Hero.awaitRight && !Hero.awaitUp) {
                    step++;
                    playStoryEvent(phase, step);
                }
            } else if (phase == 1) {
                // Phase 1 gates: step 2 and steps 6, 11, 15, 19 and 42 advance on the next call
                // without waiting. Step 3 waits for canAdvance. Steps 23, 25 and 30 wait until the
                // fly, land and holy prompts clear, and steps 47, 49 and 50 wait until the
                // matching menu flags clear.
                if (step != 2) {
                    if (step == 3) {
                        if (canAdvance) {
                            step++;
                            playStoryEvent(phase, step);
                        }
                    } else {
                        if (step == 6) {
                            step++;
                            playStoryEvent(phase, step);
                        } else if (step == 11) {
                            step++;
                            playStoryEvent(phase, step);
                        } else if (step == 15) {
                            step++;
                            playStoryEvent(phase, step);
                        } else if (step == 19) {
                            step++;
                            playStoryEvent(phase, step);
                        } else if (step == 23) {
                            if (!Hero.awaitFly) {
                                step++;
                                playStoryEvent(phase, step);
                            }
                        } else if (step == 25) {
                            if (!Hero.awaitLand) {
                                step++;
                                playStoryEvent(phase, step);
                            }
                        } else if (step == 30) {
                            if (!Hero.awaitHoly) {
                                step++;
                                playStoryEvent(phase, step);
                            }
                        } else if (step == 42) {
                            step++;
                            playStoryEvent(phase, step);
                        } else if (step == 47) {
                            if (!Hero.hasPotionSlot) {
                                step++;
                                playStoryEvent(phase, step);
                            }
                        } else if (step == 49) {
                            if (!Hero.hasAutoHeal) {
                                step++;
                                playStoryEvent(phase, step);
                            }
                        } else if (step == 50) {
                            if (!Hero.hasHealPercent) {
                                step++;
                                playStoryEvent(phase, step);
                            }
                        } else {
                            // Any other step waits for dialog and shop to close, as in phase 0.
                            if (!GameController.dialogActive && !GameController.shopOpen) {
                                step++;
                                // Reaching 60 ends phase 1: refreshing stops and item slot 5 is
                                // used instead of playing an event.
                                if (step != 60) {
                                    playStoryEvent(phase, step);
                                } else {
                                    GameController.angelRefresh = false;
                                    Hero.useItemSlot(5);
                                }
                            }
                        }
                    }
                } else {
                    step++;
                    playStoryEvent(phase, step);
                }
            }
        }
    }

    /**
     * Plays event idx of phase d. Only phases 0 and 1 have events, and an index without a case
     * does nothing, which leaves those steps to their gate in updateTutorial alone.
     */
    public static void playStoryEvent(int d, int idx) {
        if (d == 0) {
            switch (idx) {
                case 0:
                    // Hero input stays off while the guide appears and talks, until event 10 turns
                    // it back on.
                    Hero.inputEnabled = false;

                    int targetX = 33;
                    int targetY = 22;
                    int modelId = 4;
                    int typeId = 14;
                    // Spawns the guide at the center of tile (33, 22); adding half a tile before
                    // the << 8 works because + binds tighter than <<. objectId 4 is how event 58
                    // finds this sprite again to make it vanish.
                    Angel actor = new Angel(GameScreen.subScreen.sceneFile, (short) typeId);
                    actor.setPosition(targetX * TileMap.tileHeight + TileMap.tileHeight / 2 << 8,
                            targetY * TileMap.tileHeight + TileMap.tileHeight / 2 << 8);
                    actor.objectId = (short) modelId;
                    // Starting animation 1 at frame 0 with appearing set lets updateAngel switch
                    // to animation 0 when the animation finishes.
                    actor.applyAnim(1);
                    actor.setFrame(0);
                    actor.appearing = true;
                    actor.setEnabled(true);
                    GameController.gameObjects.addElement(actor);

                    // 20 updates pass before the first line of dialog.
                    cooldown = 20;
                    break;
                case 1:
                    GameController.showDialog(4, null,
                            "你好~我可爱的小天使。");
                    break;
                case 2:
                    GameController.showDialog(1, null,
                            "（美女！？居然有如此性感的美女在天界？）");
                    break;
                case 3:
                    GameController.showDialog(4, null,
                            "你怎么看着我看得两眼发直了~？呵呵呵~现在可不是看美女的时候哦~");
                    break;
                case 4:
                    GameController.showDialog(1, null, "……");
                    break;
                case 5:
                    GameController.showText("阿斯莫德打量了一下主角");
                    break;
                case 6:
                    GameController.showDialog(4, null,
                            "虽然你看上去傻傻的，但是还蛮有潜力的嘛。呵呵，是我喜欢的类型。");
                    break;
                case 7:
                    GameController.showText("主角脸红，心跳加速");
                    break;
                case 8:
                    GameController.showDialog(4, null,
                            "怎么脸红了？脑袋充血可对身体不好哦。来动两下，促进血液循环~~");
                    break;
                case 9:
                    GameController.showText("按导航键上的方向键或数字键 2，4，6，8进行移动");
                    break;
                case 10:
                    // Event 10 turns input back on and raises all four direction prompts, each
                    // with its own arrow sprite (animations 0 to 3 for up, right, down, left);
                    // updateTutorial holds at step 10 until Hero clears all four flags.
                    Hero.inputEnabled = true;
                    Hero.awaitDown = true;
                    Hero.awaitLeft = true;
                    Hero.awaitRight = true;
                    Hero.awaitUp = true;
                    Hero.upArrow = new Sprite(MainMenu.menuBundle, (short) 51);
                    Hero.upArrow.applyAnim(0);
                    Hero.rightArrow = new Sprite(MainMenu.menuBundle, (short) 51);
                    Hero.rightArrow.applyAnim(1);
                    Hero.downArrow = new Sprite(MainMenu.menuBundle, (short) 51);
                    Hero.downArrow.applyAnim(2);
                    Hero.leftArrow = new Sprite(MainMenu.menuBundle, (short) 51);
                    Hero.leftArrow.applyAnim(3);
                    break;
                case 11:
                    GameController.showDialog(4, null, "呵呵~现在清醒一点了么？");
                    break;
                case 12:
                    GameController.showDialog(1, null, "嗯！");
                    break;
                case 13:
                    GameController.showDialog(4, null, "那就好。前面有很多地狱的恶魔。攻击并消灭他们吧。");
                    break;
                case 14:
                    GameController.showText("连续点击导航中键或者数字键5进行攻击");
                    break;
                case 15:
                    GameController.showText("在释放普通攻击的同时点击任意方向键，可以释放破邪冲刺");
                    break;
                case 16:
                    GameController.showText("数字键1,3,7,9释放技能");
                    break;
                default:
                    break;
            }
            return;
        }
        if (d == 1) {
            switch (idx) {
                case 3:
                    // Phase 1 step 3 starts combat: killCount restarts at 0 and canAdvance drops,
                    // so the tutorial holds at step 3.
                    Hero.inputEnabled = true;
                    killCount = 0;
                    canAdvance = false;
                    Hero.pointerSprite = new Sprite(MainMenu.menuBundle, (short) 36);
                    Hero.pointerSprite.applyAnim(0);
                    break;
                case 4:
                    GameController.showDialog(1, null, "敌人的数量还真不少。。。");
                    break;
                case 5:
                    GameController.showDialog(4, null,
                            "呵呵，小天使，看你可爱，大姐姐先送你一部分力量哦~");
                    break;
                case 6:
                    GameController.showText("获得技能——天使之翼");
                    break;
                case 21:
                    // The markSprite created here is released and cleared in event 31.
                    Hero.markSprite = new Sprite(MainMenu.menuBundle, (short) 50);
                    GameController.showDialog(4, null,
                            "现在教你天使的最终技能，天使之翼！天使之翼有两个作用哦~首先是让你的翅膀坚韧起来，可以在天空翱翔。这样就能绕过复杂的地形，避开不想打的怪了哦。");
                    break;
                case 22:
                    GameController.showText("按0键天使之翼—飞行");
                    break;
                case 23:
                    // Events 23, 25 and 30 only raise a Hero flag; updateTutorial waits at that
                    // step until Hero clears it.
                    Hero.awaitFly = true;
                    break;
                case 24:
                    GameController.showText("按0键降落");
                    break;
                case 25:
                    Hero.awaitLand = true;
                    break;
                case 26:
                    GameController.showDialog(4, null, "第二个作用呢~呵呵~");
                    break;
                case 27:
                    GameController.showDialog(1, null, "大姐姐不要卖关子嘛！");
                    break;
                case 28:
                    GameController.showDialog(4, null,
                            "第二个作用可是很华丽的哦！呵呵，好处你要自己体会了哦~！");
                    break;
                case 29:
                    GameController.showText("按1键天赐神力-天使之翼");
                    break;
                case 30:
                    Hero.awaitHoly = true;
                    break;
                case 31:
                    Hero.markSprite.release();
                    Hero.markSprite = null;
                    GameController.showDialog(1, null,
                            "我感觉神圣的力量充满全身！！！");
                    break;
                case 32:
                    GameController.showDialog(4, null, "小天使高兴就好哦~");
                    break;
                case 33:
                    GameController.showDialog(1, null,
                            "有了这个！就什么都不怕了！我也可以去找路西法报仇了！");
                    break;
                case 34:
                    GameController.showDialog(4, null,
                            "啊，小天使，还有一个哦！那~这个先借给你。");
                    break;
                case 35:
                    GameController.showText("获得治愈之心");
                    break;
                case 36:
                    GameController.showDialog(4, null,
                            "这可是治愈之心哟~这可是神才能拿得出手的东西呢~来，用用看~看看神给的东西好不好用~");
                    break;
                case 37:
                    GameController.showText("治愈之心已激活。");
                    Hero.equipSlots[2] = 0;
                    break;
                case 38:
                    GameController.showDialog(4, null,
                            "治愈之心启动了呢，呵呵，他会一直跟着你哦~自动帮你恢复体力法力，你可要好好的使用哦~");
                    break;
                case 39:
                    GameController.showDialog(1, null,
                            "这！这是传说中神赏赐给拉斐尔大天使的神器啊！怪不得他那么厉害呢，行动起来也不吃力，原来因为有这个。");
                    break;
                case 40:
                    GameController.showDialog(4, null,
                            "还有哦，小天使，技能是可以升级的哦~打开技能面板会看到你的技能表哦~");
                    break;
                case 41:
                    // Event 41 opens menu state 4 on tab 1 with menu input off; event 44 later
                    // moves to tab 2, and event 50 turns menu input back on.
                    GameScreen.menu.setState((byte) 4);
                    GameScreen.menu.loading = false;
                    GameScreen.menu.loadBagSprites();
                    GameScreen.menu.selectedTab = 1;
                    GameScreen.menu.backdrop.applyAnim(1);
                    GameScreen.menu.inputEnabled = false;
                    break;
                case 42:
                    break;
                case 43:
                    GameController.showDialog(4, null,
                            "猎杀恶魔可以获得的恶魔之魂哦，获得的魂可以净化魂魄，提升自身的天神之力哟~所以~小天使你要加油~");
                    break;
                case 44:
                    GameScreen.menu.selectedTab = 2;
                    GameScreen.menu.backdrop.applyAnim(2);
                    // 10 updates pass before the next dialog.
                    cooldown = 10;
                    break;
                case 45:
                    GameController.showDialog(4, null,
                            "接下来是药品的配置~将药品设置为自动使用可以救回小天使你好几条小命呢~所以~在战斗中的自动恢复是必不可少的~！");
                    break;
                case 46:
                    GameController.showDialog(4, null,
                            "首先选择适当的药品，选择快捷，把他设置到快捷栏中。");
                    break;
                case 47:
                    // Event 47 preselects item 0 with no top slot and opens its item menu, then
                    // sets hasPotionSlot so updateTutorial holds step 47 until Hero clears it.
                    GameScreen.menu.selectedIndex = 0;
                    GameScreen.menu.topSlot = -1;
                    GameScreen.menu.hasSelection = true;
                    GameScreen.menu.refreshItemInfo();
                    GameScreen.menu.openItemMenu();
                    GameScreen.menu.subIndex = 1;
                    Hero.hasPotionSlot = true;
                    Hero.inputEnabled = true;
                    break;
                case 48:
                    GameController.showDialog(4, null,
                            "然后选中快捷栏设置自动喝药的百分比。");
                    break;
                case 49:
                    // Event 49 switches to top slot 2 with no item selected and opens the quick
                    // menu; hasAutoHeal holds step 49 in the same way.
                    Hero.hasAutoHeal = true;
                    GameScreen.menu.selectedIndex = -1;
                    GameScreen.menu.topSlot = 2;
                    GameScreen.menu.refreshTopSlotInfo();
                    GameScreen.menu.openQuickMenu();
                    break;
                case 50:
                    Hero.inputEnabled = true;
                    Hero.hasHealPercent = true;
                    GameScreen.menu.inputEnabled = true;
                    break;
                case 51:
                    GameController.showDialog(4, null,
                            "在游戏界面中会显示剩余药品的个数哦~要随时注意~");
                    break;
                case 52:
                    GameController.showDialog(1, null, "恩，我记住了！");
                    break;
                case 53:
                    GameController.showDialog(4, null,
                            "呵呵，小天使，我要就先告诉你这些了哦~");
                    break;
                case 54:
                    GameController.showDialog(1, null,
                            "（要走了么……？好舍不得啊……这么漂亮的大姐姐）");
                    break;
                case 55:
                    GameController.showDialog(1, null,
                            "谢谢你陪了我这么久！能留个联系方式么？");
                    break;
                case 56:
                    GameController.showDialog(4, null,
                            "别这样嘛~小天使~以后还会见面的~~快进去吧~下次见面再给你哟~");
                    break;
                case 57:
                    GameController.showDialog(1, null,
                            "那……好吧……（好期待下次跟大姐姐见面哦！）");
                    break;
                case 58:
                    Angel angel;
                    // Finds the first Angel with objectId 4, the guide spawned by phase 0 event 0,
                    // and replays animation 1 with vanishing set so updateAngel disables it when
                    // the animation ends. If no such Angel is found, only the status reset
                    // happens.
                    int markerId = 4;
                    for (int i = 0; i < GameController.gameObjects.size(); i++) {
                        Object obj = GameController.gameObjects.elementAt(i);
                        if (!(obj instanceof Angel))
                            continue;
                        angel = (Angel) obj;
                        if (angel.objectId == markerId) {
                            angel.applyAnim(1);
                            angel.vanishing = true;
                            angel.setFrame(0);
                            angel.setEnabled(true);
                            break;
                        }
                    }
                    Hero.resetStatusFlags();
                    break;
                default:
                    break;
            }
        }
    }

    public final void release() {
        super.release();
    }

    /**
     * Script command entry: cmdIndex selects an action, arguments are read by position through
     * intArg and stringArg, values go back through setResult, and waitFrames pauses the script. An
     * index with no case does nothing. Most tile commands take the row before the column.
     */
    public final void execute(ExecContext execContext, int cmdIndex) {
        int val;
        int itemType;
        switch (cmdIndex) {
            case 4:
                // Only argument 1 turns the glow on; any other value turns it off.
                if ((val = execContext.intArg(0)) == 1)
                    showing = true;
                else
                    showing = false;
                return;
            case 5:
                GameController.askConfirm(val = execContext.intArg(0));
                // Opens the confirm prompt and pauses the script for 2 frames.
                execContext.waitFrames(2);
                return;
            case 6:
                if ((val = execContext.intArg(0)) == 1)
                    GameController.tradeOpen = true;
                else
                    GameController.tradeOpen = false;
                execContext.waitFrames(2);
                return;
            case 7:
                GameController.unlockFlag = true;
                return;
            case 8:
                // The two consumable arrays, kinds 4 and 5, are built once and each passed to
                // grantItem 20 times.
                int[] potion = ShopManager.createConsumable(4);
                int[] mainHand = ShopManager.createConsumable(5);
                for (int i = 0; i < 20; i++) {
                    ShopManager.grantItem(mainHand);
                    ShopManager.grantItem(potion);
                }
                return;
            case 9:
                execContext.setResult(MathUtils.randomInt(0, 10));
                break;
            case 10:
                applyAnim(execContext.intArg(0));
                return;
            case 11:
                execContext.setResult(objectId);
                break;
            case 12:
                // Result is 1 only on the final tick of the current animation, the same test
                // updateAngel uses.
                if (isLastFrame() && getFramesLeft() == 1)
                    execContext.setResult(1);
                else
                    execContext.setResult(0);
                break;
            case 14:
                // Any nonzero argument enables the sprite.
                setEnabled((val = execContext.intArg(0)) != 0);
                break;
            case 15:
                break;
            case 17:
                // Argument 1 enables every enemy and any other value disables them; each element
                // of enemies is cast to Monster.
                itemType = execContext.intArg(0);
                if (itemType == 1)
                	itemType = 1;
                else
                	itemType = 0;
                
                for (int i = 0; i < GameController.enemies.size(); i++) {
                	Monster monster = (Monster) GameController.enemies.elementAt(i);
                	monster.setEnabled(itemType == 1);
                }
                break;
            case 18:
                execContext.setResult(MonsterAi.lastBossKilled);
                break;
            case 19:
                itemType = execContext.intArg(0);
                val = execContext.intArg(1);
                // Passes argument 1 first and argument 0 second to addPortal.
                GameController.addPortal(val, itemType);
                break;
            case 20:
                GameController.showMinimap = (val = execContext.intArg(0)) == 1;
                break;
            case 22:
                if (UnitAi.bossFight)
                    execContext.setResult(1);
                else
                    execContext.setResult(0);
                break;
            case 23:
                // Works on the flag byte indexed by GameScreen.defaultParam: argument 0 asks
                // whether it is 1, argument 1 sets it and returns 1, and any other argument sets
                // no result.
                if ((val = execContext.intArg(0)) == 0) {
                    if (GameScreen.subScreen.flagBytes[GameScreen.defaultParam] == 1)
                        execContext.setResult(1);
                    else
                        execContext.setResult(0);
                } else if (val == 1) {
                    GameScreen.subScreen.flagBytes[GameScreen.defaultParam] = 1;
                    execContext.setResult(1);
                }
                break;
            case 24:
                int idx = execContext.intArg(0);
                int[] res;
                // Looks up the chest whose entry [3] equals the argument and returns 1 when its
                // entry [2] is 1. No match returns 0, and an empty chest list returns without
                // setting a result.
                if (GameController.mapChests.size() == 0) {
                    break;
                }
                for (itemType = 0; itemType < GameController.mapChests.size(); itemType++) {
                    res = (int[]) GameController.mapChests.elementAt(itemType);
                    if (res[3] == idx) {
                        execContext.setResult(res[2] == 1 ? 1 : 0);
                        return;
                    }
                }
                execContext.setResult(0);
                break;
            case 26:
                execContext.intArg(0);
                itemType = execContext.intArg(1);
                val = execContext.intArg(2);
                int idx3 = execContext.intArg(3);
                // Arguments 1 to 4 give the spawn direction, x, y and map id; the direction is
                // also stored as the hero's previous direction.
                GameController.spawnMapId = execContext.intArg(4);
                GameController.spawnX = val;
                GameController.spawnY = idx3;
                GameController.spawnDir = itemType;
                Hero.prevDirection = (byte) itemType;
                // Map -1 falls back to map 0 at 15 by 38 tile widths facing direction 0, before
                // the switch to scene 11.
                if (GameController.spawnMapId == -1) {
                    GameController.spawnMapId = 0;
                    GameController.spawnX = 15 * TileMap.tileWidth;
                    GameController.spawnY = 38 * TileMap.tileWidth;
                    GameController.spawnDir = 0;
                }
                GameScreen.instance.changeScene(11);
                break;
            case 28:
                execContext.setResult(GameScreen.defaultParam);
                break;
            case 29:
                execContext.setResult(GameScreen.lastMap);
                break;
            case 31:
                execContext.waitFrames(execContext.intArg(0));
                break;
            case 32:
                itemType = execContext.intArg(0);
                val = execContext.intArg(1);
                // Argument 1 of 0 disables the object whose id is argument 0; any other value
                // enables it.
                if (val == 0)
                    val = 1;
                else
                	val = 0;
                GameScreen.subScreen.setEnabledById(itemType, val == 0);
                break;
            case 33:
                // Reads one of four shared script variables by slot: 0 storedValue, 1 eventArgA, 2
                // currentStage, 3 flagCounter. Any other slot sets no result.
                switch (itemType = execContext.intArg(0)) {
                    case 0:
                        execContext.setResult(CommandDispatcher.storedValue);
                        break;
                    case 1:
                        execContext.setResult(GameController.eventArgA);
                        break;
                    case 2:
                        execContext.setResult(GameController.currentStage);
                        break;
                    case 3:
                        execContext.setResult(GameController.flagCounter);
                        break;
                }
                break;
            case 34:
                itemType = execContext.intArg(0);
                val = execContext.intArg(1);
                // Writes argument 0 into the slot named by argument 1, using the same slots as
                // command 33; setting the stage to 2 also selects the tracked NPC.
                switch (val) {
                    case 0:
                        CommandDispatcher.storedValue = itemType;
                        break;
                    case 1:
                        GameController.eventArgA = itemType;
                        break;
                    case 2:
                        GameController.currentStage = itemType;
                        if (itemType == 2)
                            GameTables.selectNpc(GameController.trackedId);
                        break;
                    case 3:
                        GameController.flagCounter = itemType;
                        break;
                }
                break;
            case 35:
                itemType = execContext.intArg(0);
                val = execContext.intArg(1);
                // Centers the view on column argument 1 and row argument 0; e.g. with tileHeight
                // 16 and a 240-pixel screen, column 20 gives 320 - 120 = 200. A negative tile uses
                // half of its pixel offset, a negative result becomes half a tile, and a result
                // past the map's far edge becomes map size minus screen size.
                int offsetX = GameScreen.screenWidth / 2;
                int offsetY = GameScreen.screenHeight / 2;
                GameController.scrollTargetX = val * TileMap.tileHeight - offsetX;
                if (val < 0)
                    GameController.scrollTargetX = val * TileMap.tileHeight / 2 - offsetX;
                if (GameController.scrollTargetX < 0)
                    GameController.scrollTargetX = TileMap.tileHeight / 2;
                if (GameController.scrollTargetX > TileMap.mapWidth * TileMap.tileHeight - GameScreen.screenWidth)
                    GameController.scrollTargetX = TileMap.mapWidth * TileMap.tileHeight - GameScreen.screenWidth;
                GameController.scrollTargetY = itemType * TileMap.tileHeight - offsetY;
                if (itemType < 0)
                    GameController.scrollTargetY = itemType * TileMap.tileHeight / 2 - offsetY;
                if (GameController.scrollTargetY < 0)
                    GameController.scrollTargetY = TileMap.tileHeight / 2;
                if (GameController.scrollTargetY > TileMap.mapHeight * TileMap.tileHeight - GameScreen.screenHeight)
                    GameController.scrollTargetY = TileMap.mapHeight * TileMap.tileHeight - GameScreen.screenHeight;
                TileMap.setPosition(GameController.scrollTargetX, GameController.scrollTargetY);
                GameController.followCamera = false;
                execContext.waitFrames(2);
                break;
            case 36:
                itemType = execContext.intArg(0);
                int scrollX = execContext.intArg(1);
                int speed = execContext.intArg(2);
                // A negative argument 2 targets the hero's current tile instead of arguments 2 and
                // 1.
                if (speed < 0) {
                    speed = (GameController.hero.getPosX() >> 8) / TileMap.tileHeight;
                    scrollX = (GameController.hero.getPosY() >> 8) / TileMap.tileHeight;
                }
                GameController.scrollCamera(speed, scrollX, itemType);
                GameController.followCamera = false;
                execContext.waitFrames(1);
                break;
            case 37:
                itemType = execContext.intArg(0);
                int currentPos = execContext.intArg(1);
                int width = execContext.intArg(2);
                val = execContext.intArg(3);
                // Shake arguments 0 to 3 are passed to startShake in the order 2, 3, 0, 1, and the
                // script waits 5 frames.
                TileMap.startShake(width, val, itemType, currentPos);
                execContext.waitFrames(5);
                break;
            case 38:
                // pendingAction is cleared before the dialog; argument 0 is the text, 1 the title
                // and 3 the first showDialog argument.
                Hero.pendingAction = -1;
                String content = execContext.stringArg(0);
                String title = execContext.stringArg(1);
                itemType = execContext.intArg(2);
                val = execContext.intArg(3);
                GameController.showDialog(val, title, content);
                execContext.waitFrames(1);
                break;
            case 39:
                itemType = execContext.intArg(0);
                val = execContext.intArg(1);
                content = execContext.stringArg(2);
                // Argument 2 is the text; arguments 1 and 0 follow it in that order.
                GameController.showMessage(content, val, itemType);
                execContext.waitFrames(1);
                break;
            case 40:
                // 0 locks hero input; any other value unlocks it and puts the hero in state 0
                // facing the same way.
                if ((val = execContext.intArg(0)) == 0) {
                    Hero.inputEnabled = false;
                } else {
                    Hero.inputEnabled = true;
                    GameController.hero.changeStateTo((byte) 0, GameController.hero.getDirection());
                }
                break;
            case 41:
                // Camera target lookup: the hero is checked first, then the first Angel in
                // gameObjects with that objectId. With no match, cameraTarget stays null and
                // followCamera is left as it was.
                itemType = execContext.intArg(0);
                GameController.cameraTarget = null;
                if (GameController.hero.objectId == itemType) {
                    GameController.cameraTarget = GameController.hero;
                } else {
                    for (val = 0; val < GameController.gameObjects.size(); val++) {
                        Object obj = GameController.gameObjects.elementAt(val);
                        if (obj instanceof Angel) {
                            Angel sprite = (Angel) obj;
                            if (sprite.objectId == itemType) {
                                GameController.cameraTarget = sprite;
                                break;
                            }
                        }
                    }
                }
                if (GameController.cameraTarget != null) {
                    GameController.followCamera = true;
                    TileMap.followTarget(GameController.cameraTarget.getPosX() >> 8,
                            GameController.cameraTarget.getPosY() >> 8);
                }
                break;
            case 43:
                itemType = execContext.intArg(0);
                val = execContext.intArg(1);
                // Argument 0 is the duration in draw calls and argument 1 the emote animation;
                // restarting clears iconTicks.
                iconActive = true;
                iconDuration = itemType;
                iconFrame = (byte) val;
                iconTicks = 0;
                break;
            case 44:
                execContext.setResult(GameScreen.defaultParam);
                break;
            case 45:
                itemType = execContext.intArg(0);
                val = execContext.intArg(1);
                int mapX = execContext.intArg(2);
                int mapY = execContext.intArg(3);
                // Walk command: argument 0 is the animation, 1 the speed, 2 the row and 3 the
                // column. The script waits for an estimate of the trip, tiles per axis times
                // tileHeight over speed plus 2; e.g. 4 columns at tileHeight 16 and speed 4 gives
                // 16 + 0 + 2 = 18 frames. Targets are clamped only at the far map edges.
                applyAnim(itemType);
                this.speed = val;
                targetX = mapY;
                targetY = mapX;
                if (targetX >= TileMap.mapWidth) {
                    targetX = TileMap.mapWidth - 1;
                }
                if (targetY >= TileMap.mapHeight) {
                    targetY = TileMap.mapHeight - 1;
                }
                int currentX = (getPosX() >> 8) / TileMap.tileHeight;
                int currentY = (getPosY() >> 8) / TileMap.tileHeight;
                width = MathUtils.abs(currentX - targetX) * TileMap.tileHeight / this.speed
                        + MathUtils.abs(currentY - targetY) * TileMap.tileHeight / this.speed + 2;
                moving = true;
                execContext.waitFrames(width);
                break;
            case 46:
                itemType = execContext.intArg(0);
                val = execContext.intArg(1);
                int anim = execContext.intArg(2);
                int effectType = execContext.intArg(3);
                System.out.println("特效" + effectType);
                Sprite effect = new Sprite(GameScreen.subScreen.sceneFile, (short) effectType);
                effect.applyAnim(anim);
                // Places effect type argument 3 with animation argument 2 at the center of column
                // argument 1, row argument 0. A value of -1 on either axis uses the middle of the
                // current view instead, and for x it uses half the map width when the map is
                // narrower than the screen.
                currentX = val * TileMap.tileHeight + TileMap.tileHeight / 2 << 8;
                currentY = itemType * TileMap.tileHeight + TileMap.tileHeight / 2 << 8;
                if (val == -1) {
                    width = GameScreen.screenWidth / 2;
                    if (TileMap.mapWidth * TileMap.tileHeight < GameScreen.screenWidth)
                        width = TileMap.mapWidth * TileMap.tileHeight / 2;
                    currentX = (TileMap.getViewX() << 8) + (width << 8);
                }
                if (itemType == -1)
                    currentY = (TileMap.getViewY() << 8) + (GameScreen.screenHeight / 2 << 8);
                effect.setPosition(currentX, currentY);
                GameController.effects.addElement(effect);
                break;
            case 47:
                itemType = execContext.intArg(0);
                val = execContext.intArg(1);
                int targetTileX = execContext.intArg(2);
                // Teleports to the center of column argument 2, row argument 1 and plays animation
                // argument 0.
                setPosition(targetTileX * TileMap.tileHeight + TileMap.tileHeight / 2 << 8,
                        val * TileMap.tileHeight + TileMap.tileHeight / 2 << 8);
                applyAnim(itemType);
                break;
            case 48:
                GameController.fadeOut(0);
                execContext.waitFrames(1);
                break;
            case 50:
                // Restarts the tutorial at phase 0 step 0; the next advancing updateTutorial call
                // moves to step 1 and plays that event.
                GameController.angelRefresh = true;
                phase = 0;
                step = 0;
                break;
            case 52:
                if ((val = execContext.intArg(0)) == 0)
                    GameController.exitsEnabled = false;
                else
                    GameController.exitsEnabled = true;
                break;
            case 53:
                itemType = execContext.intArg(0);
                val = execContext.intArg(1);
                // The boss type is argument 2, and its position is the pixel center of column
                // argument 1, row argument 0, passed without the << 8 used for sprite positions.
                GameTables.spawnBoss(execContext.intArg(2), val * TileMap.tileHeight + TileMap.tileHeight / 2,
                        itemType * TileMap.tileHeight + TileMap.tileHeight / 2);
                break;
            case 55:
                GameController.fadeOut(-1);
                execContext.waitFrames(3);
                break;
            case 56:
                itemType = execContext.intArg(0);
                val = execContext.intArg(1);
                int currentTileX = (getPosX() >> 8) / TileMap.tileHeight;
                int currentTileY = (getPosY() >> 8) / TileMap.tileHeight;
                // Result is 1 when the sprite stands on column argument 1, row argument 0.
                if (currentTileX == val && currentTileY == itemType)
                    execContext.setResult(1);
                else
                    execContext.setResult(0);
                break;
            case 57:
                Hero hero = GameController.hero;
                hero.changeStateTo((byte) 20, hero.getDirection());
                break;
            case 58:
                GameController.fadeIn();
                execContext.waitFrames(1);
                break;
            case 59:
                // Result is 1 when Hero.pendingAction names this character's objectId.
                if (objectId == Hero.pendingAction) {
                    execContext.setResult(1);
                } else {
                    execContext.setResult(0);
                }
                break;
            case 60:
                int menuState;
                Hero.pendingAction = -1;
                // Opens the service for this character: ids 3, 4 and 5 set menu states 12, 14 and
                // 13, ids 6 and 9 ask to rest, and id 8 opens the shop. Other ids only clear
                // pendingAction.
                switch (objectId) {
                    case 3:
                        menuState = 12;
                        GameScreen.menu.setState((byte) menuState);
                        break;
                    case 4:
                        menuState = 14;
                        GameScreen.menu.setState((byte) menuState);
                        break;
                    case 5:
                        menuState = 13;
                        GameScreen.menu.setState((byte) menuState);
                        break;
                    case 6:
                    case 9:
                        GameController.askRest();
                        break;
                    case 8:
                        GameController.openShopMenu();
                        break;
                }
                break;
            case 61:
                GameScreen.subScreen.menuShowing = false;
                GameScreen.menu.setState((byte) 5);
                break;
            case 66:
                GameTables.addQuest(val = execContext.intArg(0));
                break;
            case 67:
                if (GameTables.canAcceptQuest(val = execContext.intArg(0)))
                    execContext.setResult(1);
                else
                    execContext.setResult(0);
                break;
            case 68:
                // Marks the quest complete in both GameTables and GameController.
                GameTables.completeQuest(val = execContext.intArg(0));
                GameController.completeQuest(val);
                break;
            case 71:
                String message = execContext.stringArg(0);
                GameController.showText(message);
                execContext.waitFrames(2);
                break;
            case 72:
                String str = execContext.stringArg(0);
                System.out.println(str);
                break;
            case 73:
                if (GameTables.isQuestActive(val = execContext.intArg(0)))
                    execContext.setResult(1);
                else
                    execContext.setResult(0);
                break;
            case 74:
                GameScreen.instance.changeScene(21);
                break;
        }
    }
}
