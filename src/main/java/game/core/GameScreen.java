/*
 * Runs the game's top-level screen. One loop maps keys, sets up a 240x320 logical view, then once
 * per frame of at least 55 ms updates the current numbered scene and repaints. Scene changes go
 * through changeScene, which frees the old scene's resources and sets up the new one in
 * onSceneChange, while paint draws the same scene ids and hands menus to MainMenu and gameplay to
 * GameController. Loading runs on a separate ResourceLoader thread: while the shared loading flag
 * is set, scene updates stop and paint shows a progress bar with a random tip. Static helpers draw
 * digit strips, framed boxes, soft-key labels and colour-tagged text.
 */
package game.core;

import app.billing.BillingSession;
import app.gfx.Device;
import app.gfx.GameEngine;
import app.gfx.GameView;
import app.gfx.HitTarget;
import app.gfx.Image2;
import app.gfx.Painter;
import app.gfx.SoundPlayer;
import app.gfx.TextRenderer;
import util2.KeyMap;
import util2.MathUtils;
import game.ai.Hero;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Serves as the Runnable for its own main loop, and as the Callback handed to the loader when
 * scene 1 is entered.
 */
public final class GameScreen extends GameView implements GameText, Callback, Runnable {

    // frame timing: 55ms per frame (~18 FPS)
    private static long frameDelay = 55;
    // current scene id (-1 = not started)
    public static int scene = -1;
    public static int defaultParam = 81;
    public static int lastMap = -1;

    // intro cut-in images
    private Image2 introSpriteA = null;
    /**
     * Scene 15 sets this to the same image as introSpriteA, so both halves of the intro show one
     * picture.
     */
    private Image2 introSpriteB = null;
    // logo sprites (3 frames)
    private Image2[] logoSprites = new Image2[3];
    // loading bar background sprite
    private Image2 loadingFrame = null;
    // loading bar fill sprite
    private Image2 loadingBar = null;

    // frame counters: sceneFrames resets on changeScene, totalFrames accumulates
    private static int sceneFrames = 0;
    private static int totalFrames = 0;
    // in-game controller
    public static GameController subScreen = null;

    /**
     * Assigned in the constructor, so it stays null until a GameScreen is built; scene code calls
     * requestRedraw and changeScene through it.
     */
    public static GameScreen instance = null;
    /**
     * Created in run only after the first changeScene(0), so it is still null while the logo scene
     * is being entered.
     */
    public static BillingSession engine = null;
    // menu scenes
    public static MainMenu menu = null;
    // animation step / frame counter
    private int stepIndex = 0;
    /**
     * Per-scene timer: the logo scene counts update frames with it, while the intro scene's paint
     * advances it by two per paint to time the typing.
     */
    private int tickCounter = 0;
    // tip text lines during loading
    private String[] loadingLines = null;
    // intro dialog text lines
    private String[] dialogLines = null;
    // screen centre coords
    public static int centerX = 0;
    public static int centerY = 0;
    // logical screen dimensions
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static boolean transitionDone = false;

    // intro cut-scene text (Chinese, character intro)
    private static String introText = "天使 神的使者，传播福音，驱逐恶魔。";
    // intro cut-scene alternate text (backstory)
    private static String introTextAlt = "那一天恶魔出现在我眼前。他以前也被叫做天使。";

    // start time of the current frame (ms)
    private static long lastFrameTime;
    // last frame end timestamp
    private static long frameEndTime = 0L;
    // FPS countdown timer
    private static long fpsTimer = 1000L;
    // duration of the previous frame (ms)
    private static long elapsedTime;
    // frames counted in the current second
    private int fpsCounter = 0;
    // total frame count
    private static int frameCount = 0;
    // auto-repaint flag
    public static boolean autoRedraw = true;
    // current drawing context
    public static Painter currentGraphics = null;

    /**
     * This sprite and the ones below are loaded on first use by the draw helpers, then stay cached
     * in these statics.
     */
    public static Image2 hurtSprite = null;
    public static Image2 suckNumSprite = null;
    public static Image2 littleNumSprite = null;
    public static Image2 statisticsNumSprite = null;
    public static Image2 lvNumSprite = null;
    public static Image2 criticalHitSprite = null;
    public static Image2 hitNumSprite = null;
    public static Image2 comboNumSprite = null;
    public static Image2 comboWordsSprite = null;
    public static Image2 cornerSprite = null;
    public static Image2 borderSprite = null;
    public static Image2 numberSprite = null;
    // default UI font
    private static Font font = null;
    // line height for dialog text layout
    public static int lineHeight = 18;
    // measured Chinese char width for text wrapping
    private static int charWidth = 0;
    // loading screen flag
    public static boolean loading = false;
    // loading progress 0-100
    private static int loadProgress = 0;
    // flag: clear whole screen next paint
    private static boolean needClear = false;
    // true = game paused (lost focus)
    public static boolean paused = false;
    // true = app has focus
    private static boolean active = true;

    static {
        // In MIDP, face 0, style 0 and size 8 are the system face, plain style and small size;
        // this font is also used by drawRichText to measure characters.
        GameScreen.font = Font.getFont(0, 0, 8);
        // Averages the width of five Chinese characters to get one character cell; intro typing
        // and rich-text wrapping both step by it.
        GameScreen.charWidth = GameScreen.font.stringWidth("天使的复仇") / 5;
        GameScreen.font.stringWidth("W");
    }

    /**
     * Registers this object as the shared instance before building the menu, then turns off
     * vibration and enables key remapping; the rest of the setup waits for run.
     */
    public GameScreen() {
        short[] screenRegion = {0, 160, 1000, 1000};
        GameScreen.instance = this;
        menu = new MainMenu();
        Device.vibrateEnabled = false;
        enableKeyRemap(true);
        new SoundPlayer();
    }

    /**
     * Prints the stack trace and returns null when the resource can't be read, so callers have to
     * check the result.
     */
    public static Image loadImage(final String imageName) {
        Image image = null;
        try {
            image = Image.createImage(imageName);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return image;
    }

    public final void loadStep(final int n) {
    }

    /**
     * A request for the scene already current returns at once, so re-entering a scene never
     * reloads its resources. Otherwise keys are cleared, so the press that caused the change is
     * not read again by the new scene. Then the old scene is released and the new one is set up,
     * in that order.
     */
    public final void changeScene(final int newScene) {
        if (newScene == GameScreen.scene) {
            return;
        }
        this.resetKeys();
        sceneFrames = 0;
        final int oldScene = GameScreen.scene;
        GameScreen.scene = -1; // 释放旧场景时画面线程只画黑屏
        // When nothing has started yet, the old id is -1, and the id < 0 guard in onSceneChange
        // skips it.
        this.onSceneChange(oldScene, false);
        GameScreen.scene = newScene;
        this.onSceneChange(newScene, true);
    }

    /**
     * Loads resources on entry and frees them on exit for each scene id; ids without a case only
     * get the redraw request. It runs on the caller's thread, so entering scene 1 blocks until
     * loading ends.
     */
    private void onSceneChange(final int id, final boolean entering) {
        if (id < 0) {
            return;
        }
        GameScreen.instance.requestRedraw();
        switch (id) {
            case 0: {
                if (entering) {
                    for (int i = 0; i < this.logoSprites.length; ++i) {
                        this.logoSprites[i] = Image2.load("logo" + i);
                    }
                    // The logo sequence restarts at the first of three images; the run loop moves
                    // stepIndex on as frames pass.
                    this.stepIndex = 0;
                    this.tickCounter = 0;
                    break;
                } else {
                    for (int j = 0; j < this.logoSprites.length; ++j) {
                        this.logoSprites[j] = null;
                    }
                    break;
                }
            }
            case 1: {
                if (entering) {
                    // Starts the loader with this screen as its callback, then waits here,
                    // repainting every 10 ms, until the loading flag clears. A call to
                    // changeScene(1) does not return before then.
                    startLoading(this);
                    while (loading) {
                        try {
                            Thread.sleep(10);
                            this.repaint();
                        } catch (Exception ex) {
                        }
                    }
                    break;
                }
                break;
            }
            case 15: {
                if (entering) {
                    // The intro starts with the first text; wrapping at width 180 produces the
                    // dialogLines that paint indexes character by character.
                    MainMenu.newGame = true;
                    this.stepIndex = 0;
                    this.tickCounter = 0;
                    this.dialogLines = TextRenderer.wrapText(introText, '|', 180);
                    this.introSpriteA = Image2.load("cutIn0");
                    this.introSpriteB = this.introSpriteA;
                    break;
                } else {
                    this.dialogLines = null;
                    this.introSpriteB = null;
                    this.introSpriteA = null;
                    break;
                }
            }
            case 17: {
                if (entering) {
                    menu.initTravel();
                    break;
                } else {
                    menu.releaseTravel();
                    break;
                }
            }
            case 24: {
                if (entering) {
                    menu.initRecommend();
                    break;
                } else {
                    menu.releaseRecommend();
                    break;
                }
            }
            case 20: {
                if (entering) {
                    menu.initSettings();
                    break;
                } else {
                    menu.releaseSprites();
                    break;
                }
            }
            case 18: {
                if (entering) {
                    menu.initLoadSlots();
                    break;
                } else {
                    menu.releaseSprites();
                    break;
                }
            }
            case 3: {
                if (entering) {
                    menu.initMainMenu();
                    break;
                } else {
                    menu.releaseSprites();
                    break;
                }
            }
            case 2: {
                if (entering) {
                    break;
                } else {
                    break;
                }
            }
            case 6: {
                if (entering) {
                    menu.openHelp();
                    break;
                } else {
                    menu.clearMessage();
                    break;
                }
            }
            case 8: {
                if (entering) {
                    menu.showCredits();
                    break;
                } else {
                    menu.clearMessage();
                    break;
                }
            }
            case 5: {
                // Entering gameplay needs no setup here, because scene 11 creates the controller
                // before switching to 5. Leaving releases the level only when a controller exists.
                if (entering || GameScreen.subScreen == null) {
                    break;
                }
                GameScreen.subScreen.releaseLevel();
                break;
            }
            case 23: {
                if (entering) {
                    menu.initDifficulty();
                    break;
                } else {
                    menu.releaseMenuSprites();
                    break;
                }
            }
            case 21: {
                if (entering) {
                    menu.initMapScene();
                    break;
                } else if (menu.backdrop != null) {
                    menu.backdrop.release();
                    menu.backdrop = null;
                    break;
                } else {
                    break;
                }
            }
            case 4: {
                // Runs the same way on entry and on exit: it marks the controller's menu as
                // showing and sets the menu state to 4. It relies on subScreen already existing.
                GameScreen.subScreen.menuShowing = true;
                menu.setState((byte) 4);
                break;
            }
            case 11: {
                if (entering) {
                    // Music stops for the load, and a random tip from GameText.tipTexts is wrapped
                    // at width 200 for drawLoading.
                    SoundPlayer.stop();
                    final int index = MathUtils.randomInt(0, GameText.tipTexts.length);
                    this.loadingLines = TextRenderer.wrapText(GameText.tipTexts[index], '|', 200);
                    // The controller is created once and reused for later levels; it is the
                    // loader's callback for this load.
                    if (GameScreen.subScreen == null) {
                        GameScreen.subScreen = new GameController();
                    }
                    startLoading(GameScreen.subScreen);
                    break;
                } else {
                    // Dropping the bar sprites makes drawLoading load them again on the next load
                    // screen.
                    this.loadingBar = null;
                    this.loadingFrame = null;
                    break;
                }
            }
        }
    }

    @Override
    public final void run() {
        // Maps key slots 0 to 19 to device key codes; 35, 42 and 48 to 57 are the MIDP codes for
        // the pound key, the star key and digits 0 to 9.
        KeyMap.setCode(0, -1);
        KeyMap.setCode(1, -4);
        KeyMap.setCode(2, -2);
        KeyMap.setCode(3, -3);
        KeyMap.setCode(4, -5);
        KeyMap.setCode(5, -6);
        KeyMap.setCode(6, -7);
        KeyMap.setCode(7, 1);
        KeyMap.setCode(8, 35);
        KeyMap.setCode(9, 42);
        KeyMap.setCode(10, 48);
        KeyMap.setCode(11, 49);
        KeyMap.setCode(12, 50);
        KeyMap.setCode(13, 51);
        KeyMap.setCode(14, 52);
        KeyMap.setCode(15, 53);
        KeyMap.setCode(16, 54);
        KeyMap.setCode(17, 55);
        KeyMap.setCode(18, 56);
        KeyMap.setCode(19, 57);
        this.enableFullScreen(true);
        // Game logic uses a fixed 240x320 logical screen with its centre at (120,160); setViewSize
        // maps that onto the real canvas size.
        GameScreen.screenWidth = 240;
        GameScreen.screenHeight = 320;
        GameScreen.centerX = 120;
        GameScreen.centerY = 160;
        GameView.setViewSize(this.getWidth(), this.getHeight(), 240, 320);
        TextRenderer.initFont();
        final int halfWidth = GameView.viewWidth / 2;
        final int halfHeight = GameView.viewHeight / 2;
        // Four regions line the top, right, bottom and left edges, each reaching to within 100
        // pixels of the centre. With a 240x320 view their inner bounds come to 60, 220, 260 and
        // 20.
        hitTarget = new HitTarget(new int[][]{
                {0, 0, 0, GameView.viewWidth, halfHeight - 100, 0},
                {0, halfWidth + 100, 0, GameView.viewWidth, GameView.viewHeight, 1},
                {0, 0, halfHeight + 100, GameView.viewWidth, GameView.viewHeight, 2},
                {0, 0, 0, halfWidth - 100, GameView.viewHeight, 3}
        });
        String appProperty;
        String appProperty2;
        String appProperty3;
        // Without a Tj1Url property the recommend list is set to null. With it, all three entries
        // are filled, and the second and third become null if their properties are absent. This
        // branch writes into MainMenu.recommendList, so that array must already hold at least
        // three slots.
        if ((appProperty = MainMidlet.instance.getAppProperty("Tj1Url")) == null) {
            MainMenu.recommendList = null;
        } else {
            MainMenu.recommendList[0] = appProperty;
            appProperty2 = MainMidlet.instance.getAppProperty("Tj2Url");
            appProperty3 = MainMidlet.instance.getAppProperty("Tj3Url");
            System.out.println("url1=" + appProperty);
            System.out.println("url2=" + appProperty2);
            System.out.println("url3=" + appProperty3);
            MainMenu.recommendList[1] = appProperty2;
            MainMenu.recommendList[2] = appProperty3;
        }
        SoundPlayer.play("main.mid", -1);
        SoundPlayer.stop();
        SoundPlayer.setVolume(30);
        // Entering scene 0 loads the logo images before SMS data is read and before the billing
        // session is created.
        this.changeScene(0);
        GameController.loadSmsData();
        GameScreen.engine = new BillingSession(MainMidlet.instance);
        try {
            // While the view isn't current, the loop goes straight back to this check without
            // updating, painting or sleeping. Otherwise each pass updates the current scene,
            // repaints and sleeps out the rest of the 55 ms frame.
            while (!GameEngine.exitRequested) {
                if (!this.isCurrent()) {
                    continue;
                }
                // elapsedTime covers the whole previous frame, from its start to the end of its
                // sleep. fpsTimer counts that down from 1000. Once it drops below zero, the
                // overshoot carries into the next second (for example, -30 becomes 970). An
                // overshoot of more than a full second resets it to 1000. Either way, fpsCounter
                // restarts.
                GameScreen.elapsedTime = GameScreen.frameEndTime - GameScreen.lastFrameTime;
                ++GameScreen.frameCount;
                GameScreen.lastFrameTime = System.currentTimeMillis();
                GameScreen.fpsTimer -= GameScreen.elapsedTime;
                if (GameScreen.fpsTimer < 0L) {
                    final long fpsTimer = 1000L + GameScreen.fpsTimer;
                    GameScreen.fpsTimer = fpsTimer;
                    if (fpsTimer < 0L) {
                        GameScreen.fpsTimer = 1000L;
                    }
                    this.fpsCounter = 0;
                } else {
                    ++this.fpsCounter;
                }
                if (GameScreen.active) { // update game state only while the app has focus
                    updateKeys();
                    // Nothing below runs during loading, so a scene gets its next update only
                    // after the loader thread clears the flag.
                    if (!GameScreen.loading) {
                        // Holding key 20, 21 or 22 sets exitRequested, which ends the loop at its
                        // next check and leads to shutdown.
                        if (this.isKeyHeld(20) || this.isKeyHeld(21) || this.isKeyHeld(22)) {
                            GameEngine.exitRequested = true;
                        } else {
                            // While paused, key 5 unpauses, resumes music unless the app is
                            // exiting, and forces a redraw. The scene update below still runs
                            // while paused, as long as the app is active; only paint swaps in the
                            // pause screen.
                            if (GameScreen.paused && this.isKeyHeld(5)) {
                                GameScreen.paused = false;
                                if (!GameEngine.exitRequested) {
                                    SoundPlayer.resume();
                                }
                                GameScreen.instance.requestRedraw();
                                this.resetKeys(); // “继续”这一按只用来恢复，不再传给场景（否则游戏中会打开菜单）
                            }
                            ++GameScreen.sceneFrames;
                            ++GameScreen.totalFrames;
                            // Read once per frame and passed to the settings handler; the intro
                            // scene reads the fired key again itself.
                            final int firedKey = this.getFiredKey();
                            switch (GameScreen.scene) {
                                case 0: {
                                    // A check that finds 33 moves to the next image, so each of
                                    // the three logos lasts 33 updates, about 1.8 s at 55 ms.
                                    // Reaching step 3 switches to scene 2 in the same update, so
                                    // paint never indexes a fourth logo.
                                    if (this.tickCounter > 32) {
                                        this.tickCounter = 0;
                                        ++this.stepIndex;
                                    }
                                    if (this.stepIndex == 3) {
                                        this.changeScene(2);
                                    }
                                    ++this.tickCounter;
                                    break;
                                }
                                case 2:
                                    MainMenu.handleSound();
                                    break;
                                case 3:
                                    menu.handleMain();
                                    break;
                                case 17:
                                    menu.handleTravel();
                                    break;
                                case 20:
                                    menu.handleOptions(firedKey);
                                    break;
                                case 23:
                                    menu.handleDifficulty();
                                    break;
                                case 21:
                                    menu.updateMapScene();
                                    break;
                                case 18:
                                    menu.handleLoadSlots();
                                    break;
                                case 24:
                                    menu.handleRecommend();
                                    break;
                                case 22:
                                    // Returning from gameplay frees the game and all menu sprites,
                                    // enters the main menu, and restarts the menu music on a loop.
                                    GameScreen.subScreen.releaseGame();
                                    menu.releaseAll();
                                    GameScreen.instance.changeScene(3);
                                    SoundPlayer.play("main.mid", -1);
                                    SoundPlayer.resume();
                                    break;
                                case 11: {
                                    // Reached only after loading has finished, since updates are
                                    // skipped while loading; the level then runs in scene 5.
                                    this.changeScene(5);
                                    break;
                                }
                                case 5: {
                                    if (GameScreen.subScreen != null) {
                                        GameScreen.subScreen.update();
                                        break;
                                    }
                                    break;
                                }
                                case 15: {
                                    final int firedKey2;
                                    // Keys 5 and 4 both advance the intro. Steps 0 and 2 are the
                                    // typing phases, so a press there jumps to the full text;
                                    // steps 1 and 3 wait for a press to move on.
                                    if ((firedKey2 = this.getFiredKey()) == 5 || firedKey2 == 4) {
                                        switch (this.stepIndex) {
                                            case 0: {
                                                ++this.stepIndex;
                                                break;
                                            }
                                            case 1: {
                                                ++this.stepIndex;
                                                this.dialogLines = null;
                                                // Going from step 1 to 2 swaps in the second text.
                                                // Paint uses introTextAlt from step 2 on, and these
                                                // lines must match it for the character lookup.
                                                this.dialogLines = TextRenderer.wrapText(GameScreen.introTextAlt, '|', 180);
                                                break;
                                            }
                                            case 2: {
                                                ++this.stepIndex;
                                                break;
                                            }
                                            case 3: {
                                                // The last press starts the game: menu mode 1, spawn
                                                // map 81, fullVersion off, then scene 11 starts the
                                                // level load. A loadPassData result of 0 sets
                                                // achieveUnlocked[7] and adds 2000 souls; a result
                                                // of 1 sets achieveUnlocked[8] and adds 10 base
                                                // defence; other results grant nothing. These
                                                // bonuses are applied after the loader thread has
                                                // already started.
                                                this.dialogLines = null;
                                                GameController.menuMode = 1;
                                                GameController.spawnMapId = 81;
                                                MainMenu.fullVersion = false;
                                                this.changeScene(11);
                                                switch (GameController.loadPassData()) {
                                                    case 0: {
                                                        MainMenu.achieveUnlocked[7] = 1;
                                                        Hero.souls += 2000;
                                                        break;
                                                    }
                                                    case 1: {
                                                        MainMenu.achieveUnlocked[8] = 1;
                                                        Hero.baseDefense += 10;
                                                        break;
                                                    }
                                                }
                                                break;
                                            }
                                        }
                                        // Keys are cleared after each accepted press, before the
                                        // next frame reads them.
                                        this.resetKeys();
                                    }
                                    GameScreen.instance.requestRedraw();
                                    break;
                                }
                                case 6:
                                    menu.handleInfoPanel();
                                    break;
                                case 8:
                                    menu.handleInfoPanel();
                                    break;
                            }
                            // Sound commands are flushed only while this view is the one the
                            // device is showing.
                            if (Device.isCurrent(this)) {
                                SoundPlayer.flush();
                            }
                        }
                    }
                }
                // When autoRedraw is false, the loop stops repainting and scenes must call
                // requestRedraw themselves.
                if (GameScreen.autoRedraw) {
                    this.repaint();
                }
                GameScreen.frameEndTime = System.currentTimeMillis();
                try {
                    // Sleeps off the rest of the 55 ms budget: a frame that took 20 ms sleeps 35
                    // ms, and one that took 55 ms or more doesn't sleep at all.
                    if (GameScreen.frameEndTime - GameScreen.lastFrameTime < GameScreen.frameDelay) {
                        Thread.sleep(GameScreen.frameDelay - (GameScreen.frameEndTime - GameScreen.lastFrameTime));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Stamped again after the sleep, so the next elapsedTime includes the sleep.
                GameScreen.frameEndTime = System.currentTimeMillis();
            }
            // Reached once exitRequested is set; an exception from the loop skips this call and
            // only prints its trace.
            GameEngine.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void onLoadPhase(final Painter painter, final String s, final String s2) {
    }

    /**
     * Bar sprites are loaded lazily here and dropped when scene 11 is left; the full-screen fill
     * gives the load screen its black background.
     */
    private void drawLoading(final Painter painter) {
        if (this.loadingFrame == null) {
            this.loadingFrame = Image2.load("loading_di");
        }
        if (this.loadingBar == null) {
            this.loadingBar = Image2.load("loading_tiao");
        }
        Painter.fillRectColor(painter, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0);
        if (this.loadingLines == null) return; // 第一次载入时画面线程可能赶在提示文字准备好之前
        for (int i = 0; i < this.loadingLines.length; ++i) {
            // Tip lines sit bottom-aligned above y 220: line i of n lands at 220 - (n - i) *
            // lineHeight, so two lines at height 18 go to y 184 and 202.
            TextRenderer.drawString(painter, this.loadingLines[i], 20, GameScreen.lineHeight * -this.loadingLines.length + 240 - 20 + GameScreen.lineHeight * i, -1, 0);
        }
        Painter.drawImageAt(painter, this.loadingFrame, 8, 220, 0);
        if (this.loadingBar != null && this.loadingFrame != null) {
            // The fill width multiplies before it divides, which keeps small percentages: a
            // 200-pixel bar at 37 percent draws 74 pixels.
            Painter.drawImage(painter, this.loadingBar, 44, 265, 0, 0, this.loadingBar.getWidth() * GameScreen.loadProgress / 100, this.loadingBar.getHeight(), 0);
        }
    }

    @Override
    public final void paint(final Painter painter) {
        // The order of checks decides what shows: nothing once exit is requested, black while
        // scene is -1 during a switch, then the pause screen, then the loading screen, and only
        // then the scene's own drawing.
        if (GameEngine.exitRequested) {
            return;
        }
        if (-1 == GameScreen.scene) {
            Painter.fillClipped(painter, 0, 0, GameView.viewWidth, GameView.viewHeight, -16777216, null);
            return;
        }
        GameScreen.currentGraphics = painter;
        if (GameScreen.paused) {
            // Music is stopped on every paused paint, so it stays silent until key 5 resumes it.
            SoundPlayer.stop();
            Painter.fillRectColor(painter, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0);
            TextRenderer.drawString(painter, "暂停中", GameScreen.centerX, GameScreen.centerY, -1, 17);
            // In MIDP, anchor 17 is HCENTER|TOP and 36 is BOTTOM|LEFT, so the prompt sits in the
            // bottom-left corner.
            TextRenderer.drawString(painter, "继续", 1, GameScreen.screenHeight - 1, -1, 36);
            return;
        }
        // Normal scenes are cleared to black every frame. During loading, only the first paint
        // clears, via needClear.
        if (!GameScreen.loading || GameScreen.needClear) {
            Painter.fillClipped(painter, 0, 0, GameView.viewWidth, GameView.viewHeight, -16777216, null);
            GameScreen.needClear = false;
        }
        if (GameScreen.loading) {
            this.drawLoading(painter);
            return;
        }
    Label_0324:
        {
            switch (GameScreen.scene) {
                case -100: {
                    drawRichText(painter, "#990099的撒大大#ffff00发士大夫似的|鬼斧神工规范abWWF#ff0000ASFAdsassrwe个人个人规范规范刚刚个分公司答复公司法发顺丰", 50, 100, 100, null);
                    return;
                }
                case 0: {
                    // stepIndex picks both the background colour and the logo; anchor 3 is
                    // HCENTER|VCENTER, which centres the image on (120,160).
                    Painter.fillRectColor(painter, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, new int[]{16748544, -1, -1}[this.stepIndex]);
                    painter.getGraphics().drawImage(this.logoSprites[this.stepIndex].getImage(), GameScreen.centerX, GameScreen.centerY, 3);
                    return;
                }
                case 1: {
                    return;
                }
                case 2: {
                    MainMenu.paintSoundDialog(painter);
                    return;
                }
                case 3: {
                    menu.paintMainMenu(painter);
                    return;
                }
                case 17: {
                    menu.paintTravel(painter);
                    return;
                }
                case 19:
                // Scenes 4 and 19 leave the switch by either branch without drawing, so only the
                // black clear remains.
                case 4: {
                    if (GameScreen.subScreen == null) {
                        break;
                    }
                    break Label_0324;
                }
                case 20: {
                    menu.paintSettings(painter);
                    return;
                }
                case 21: {
                    menu.paintMapScene(painter);
                    return;
                }
                case 23: {
                    menu.paintDifficulty(painter);
                    return;
                }
                case 18: {
                    menu.paintSaveSlots(painter);
                    return;
                }
                case 24: {
                    menu.paintRecommend(painter);
                    return;
                }
                case 22: {
                    return;
                }
                case 11: {
                    this.drawLoading(painter);
                    return;
                }
                case 5: {
                    if (GameScreen.subScreen != null) {
                        // Gameplay draws through currentGraphics, the painter stored at the top of
                        // this paint.
                        GameScreen.subScreen.paint(GameScreen.currentGraphics);
                        return;
                    }
                    return;
                }
                case 15: {
                    // The intro paint also drives the typing by advancing tickCounter, so typing
                    // speed follows the repaint rate, not the update count.
                    Painter.fillRectColor(painter, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0);
                    String text;
                    if (this.stepIndex == 0 || this.stepIndex == 1) {
                        text = GameScreen.introText;
                        Painter.drawImageAt(painter, this.introSpriteA, 0, 0, 0);
                    } else {
                        text = GameScreen.introTextAlt;
                        Painter.drawImageAt(painter, this.introSpriteB, 0, 0, 0);
                    }
                    switch (this.stepIndex) {
                        case 1:
                        case 3: {
                            for (int charIndex = 0; charIndex < text.length(); ++charIndex) {
                                int line = 0;
                                int column = charIndex;
                                // find the wrapped line holding this character
                                while (this.dialogLines[line].length() <= column) {
                                    column -= this.dialogLines[line].length();
                                    ++line;
                                }
                                TextRenderer.drawChar(painter, this.dialogLines[line].charAt(column), 20 + column * (GameScreen.charWidth + 2), line * GameScreen.lineHeight + 160, -1, null);
                            }
                            TextRenderer.drawString(painter, "继续", 2, GameScreen.screenHeight - GameScreen.lineHeight - 2, -1, 0);
                            break;
                        }
                        case 0:
                        case 2: {
                            // One character appears per 7 ticks, and ticks grow by 2 per paint, so
                            // a new character shows about every 3.5 paints. Once all are shown,
                            // the step moves on to its waiting state and the counter restarts.
                            final int shownChars = this.tickCounter / 7;
                            for (int k = 0; k < shownChars; ++k) {
                                int line = 0;
                                int column = k;
                                while (this.dialogLines[line].length() <= column) {
                                    column -= this.dialogLines[line].length();
                                    ++line;
                                }
                                TextRenderer.drawChar(painter, this.dialogLines[line].charAt(column), 20 + column * (GameScreen.charWidth + 2), line * GameScreen.lineHeight + 160, -1, null);
                            }
                            this.tickCounter += 2;
                            if (shownChars >= text.length()) {
                                ++this.stepIndex;
                                this.tickCounter = 0;
                                break;
                            }
                            break;
                        }
                    }
                    return;
                }
                case 6: {
                    menu.paintHelp(painter);
                    return;
                }
                case 8: {
                    menu.paintAbout(painter);
                    return;
                }
            }
        }
    }

    /**
     * Each digit helper draws splitDigits output left to right, cutting cell d out of a sprite
     * strip. Here the strip holds ten equal cells, so a 100-pixel-wide sprite gives 10-pixel
     * digits.
     */
    public static void drawHurtNumbers(final Painter painter, final int value, final int x, final int y, final int align) {
        if (GameScreen.hurtSprite == null) {
            GameScreen.hurtSprite = Image2.load("heroHurt");
        }
        final int[] digits = splitDigits(value);
        final int digitWidth = GameScreen.hurtSprite.getWidth() / 10;
        final int height = GameScreen.hurtSprite.getHeight();
        for (int i = 0; i < digits.length; ++i) {
            Painter.drawImage(painter, GameScreen.hurtSprite, x + digitWidth * i, y, digits[i] * digitWidth, 0, digitWidth, height, 0);
        }
    }

    /**
     * Uses the same ten-cell layout, taken from the suckNum strip.
     */
    public static void drawSuckNumbers(final Painter painter, final int value, final int x, final int y, final int align) {
        if (GameScreen.suckNumSprite == null) {
            GameScreen.suckNumSprite = Image2.load("suckNum");
        }
        final int[] digits = splitDigits(value);
        final int digitWidth = GameScreen.suckNumSprite.getWidth() / 10;
        final int height = GameScreen.suckNumSprite.getHeight();
        for (int i = 0; i < digits.length; ++i) {
            Painter.drawImage(painter, GameScreen.suckNumSprite, x + digitWidth * i, y, digits[i] * digitWidth, 0, digitWidth, height, 0);
        }
    }

    /**
     * Uses fixed 6x7 cells. With align 1, x becomes the right edge: three digits start 18 pixels
     * to its left.
     */
    public static void drawLittleNumbers(final Painter painter, final int value, int x, final int y, final int align) {
        if (GameScreen.littleNumSprite == null) {
            GameScreen.littleNumSprite = Image2.load("littleNum");
        }
        final int[] digits = splitDigits(value);
        if (align == 1) {
            x -= 6 * digits.length;
        }
        for (int i = 0; i < digits.length; ++i) {
            Painter.drawImage(painter, GameScreen.littleNumSprite, x + i * 6, y, digits[i] * 6, 0, 6, 7, 0);
        }
    }

    /**
     * Uses 15x15 cells; row selects a 15-pixel band of the sheet, so row 2 reads from y 30.
     */
    public static void drawStatisticsNumbers(final Painter painter, final int value, int x, final int y, final int align, final int row) {
        if (GameScreen.statisticsNumSprite == null) {
            GameScreen.statisticsNumSprite = Image2.load("statisticsNumbers");
        }
        final int[] digits = splitDigits(value);
        if (align == 1) {
            x -= 15 * digits.length;
        }
        for (int i = 0; i < digits.length; ++i) {
            Painter.drawImage(painter, GameScreen.statisticsNumSprite, x + i * 15, y, digits[i] * 15, 15 * row, 15, 15, 0);
        }
    }

    /**
     * Cells are 5 pixels wide but placed 6 apart, which leaves a one-pixel gap; right alignment
     * subtracts 6 per digit.
     */
    public static void drawLvNumbers(final Painter painter, final int value, int x, final int y, final int align) {
        if (GameScreen.lvNumSprite == null) {
            GameScreen.lvNumSprite = Image2.load("lvNumbers");
        }
        final int[] digits = splitDigits(value);
        if (align == 1) {
            x -= 6 * digits.length;
        }
        for (int i = 0; i < digits.length; ++i) {
            Painter.drawImage(painter, GameScreen.lvNumSprite, x + i * 6, y, digits[i] * 5, 0, 5, 7, 0);
        }
    }

    /**
     * Uses 9x16 cells, always left-aligned at x.
     */
    public static void drawCriticalHits(final Painter painter, final int value, final int x, final int y) {
        if (GameScreen.criticalHitSprite == null) {
            GameScreen.criticalHitSprite = Image2.load("hitnum_critical");
        }
        final int[] digits = splitDigits(value);
        for (int i = 0; i < digits.length; ++i) {
            Painter.drawImage(painter, GameScreen.criticalHitSprite, x + i * 9, y, digits[i] * 9, 0, 9, 16, 0);
        }
    }

    /**
     * Uses 8x13 cells; digit << 3 is the cell offset digit * 8.
     */
    public static void drawHitNumbers(final Painter painter, final int value, final int x, final int y) {
        if (GameScreen.hitNumSprite == null) {
            GameScreen.hitNumSprite = Image2.load("hitnum");
        }
        final int[] digits = splitDigits(value);
        for (int i = 0; i < digits.length; ++i) {
            Painter.drawImage(painter, GameScreen.hitNumSprite, x + i * 8, y, digits[i] << 3, 0, 8, 13, 0);
        }
    }

    /**
     * Cell width is the strip width divided by ten. The run ends at x and starts digitWidth *
     * count to its left, so two 12-pixel digits start at x - 24.
     */
    public static void drawComboNumbers(final Painter painter, final int value, final int x, final int y) {
        if (GameScreen.comboNumSprite == null) {
            GameScreen.comboNumSprite = Image2.load("comboNum");
        }
        final int digitWidth = GameScreen.comboNumSprite.getWidth() / 10;
        final int height = GameScreen.comboNumSprite.getHeight();
        final int[] digits = splitDigits(value);
        for (int i = 0; i < digits.length; ++i) {
            Painter.drawImage(painter, GameScreen.comboNumSprite, x + digitWidth * i - digitWidth * digits.length, 57, digits[i] * digitWidth, 0, digitWidth, height, 0);
        }
    }

    public static void drawComboWords(final Painter painter, final int x, final int y) {
        if (GameScreen.comboWordsSprite == null) {
            GameScreen.comboWordsSprite = Image2.load("comboWords");
        }
        Painter.drawImageAt(painter, GameScreen.comboWordsSprite, x, 20, 0);
    }

    /**
     * The sheet is 11 columns by 4 rows: the columns set the cell width and row picks the band. A
     * 110x40 sheet gives 10x10 cells, with row 3 read from y 30; digits use only columns 0 to 9.
     */
    public static void drawNumber(final Painter painter, final int value, int x, final int y, final int align, final int row) {
        if (GameScreen.numberSprite == null) {
            GameScreen.numberSprite = Image2.load("number");
        }
        final int[] digits = splitDigits(value);
        final int digitWidth = GameScreen.numberSprite.getWidth() / 11;
        final int digitHeight = GameScreen.numberSprite.getHeight() / 4;
        if (align == 1) {
            x -= digitWidth * digits.length;
        }
        for (int i = 0; i < digits.length; ++i) {
            Painter.drawImage(painter, GameScreen.numberSprite, x + digitWidth * i, y, digits[i] * digitWidth, row * digitHeight, digitWidth, digitHeight, 0);
        }
    }

    /**
     * Collects digits least significant first, then reverses them: 407 pushes 7, 0 and 4, and
     * returns {4, 0, 7}; 0 returns {0}. Only the first slot of each stored pair is read.
     */
    private static int[] splitDigits(final int value) {
        final Vector vector = new Vector();
        int rest = value;
        while (rest >= 10) {
            vector.addElement(new int[]{rest % 10, 0});
            rest /= 10;
        }
        vector.addElement(new int[]{rest % 10, 0});
        final int[] array = new int[vector.size()];
        for (int i = 0; i < vector.size(); ++i) {
            array[i] = ((int[]) vector.elementAt(vector.size() - 1 - i))[0];
        }
        return array;
    }

    /**
     * Fills a box padded by the corner size on every side, then tiles the edges and places the
     * corners under a clip of that box. Tile counts round up, so w 100 with 16-pixel tiles gives 7
     * tiles, and the clip trims the overflow. Tiles step by the border sprite's width along both
     * axes.
     */
    public static void drawFrame(final Painter painter, final int x, final int y, final int w, final int h) {
        if (GameScreen.cornerSprite == null) {
            GameScreen.cornerSprite = Image2.load("corner");
        }
        if (GameScreen.borderSprite == null) {
            GameScreen.borderSprite = Image2.load("border");
        }
        final int cornerSize = GameScreen.cornerSprite.getWidth();
        final int borderSize = GameScreen.borderSprite.getWidth();
        final Graphics graphics = painter.getGraphics();
        Painter.fillRectColor(painter, x - cornerSize, y - cornerSize, w + 2 * cornerSize, h + 2 * cornerSize, 3813707);
        int columns = w / borderSize;
        if (w % borderSize != 0) {
            ++columns;
        }
        int rows = h / borderSize;
        if (h % borderSize != 0) {
            ++rows;
        }
        graphics.setClip(x - cornerSize, y - cornerSize, w + 2 * cornerSize, h + 2 * cornerSize);
        for (int i = 0; i < columns; ++i) {
            // Transforms are MIDP Sprite constants: 0 is no transform on the top edge, 3 rotates
            // 180 for the bottom, 6 rotates 270 for the left, and 5 rotates 90 for the right.
            graphics.drawRegion(GameScreen.borderSprite.getImage(), 0, 0, GameScreen.borderSprite.getWidth(), GameScreen.borderSprite.getHeight(), 0, x + i * borderSize, y - cornerSize, 0);
            graphics.drawRegion(GameScreen.borderSprite.getImage(), 0, 0, GameScreen.borderSprite.getWidth(), GameScreen.borderSprite.getHeight(), 3, x + i * borderSize, y + h, 0);
        }
        for (int j = 0; j < rows; ++j) {
            graphics.drawRegion(GameScreen.borderSprite.getImage(), 0, 0, GameScreen.borderSprite.getWidth(), GameScreen.borderSprite.getHeight(), 6, x - cornerSize, y + j * borderSize, 0);
            graphics.drawRegion(GameScreen.borderSprite.getImage(), 0, 0, GameScreen.borderSprite.getWidth(), GameScreen.borderSprite.getHeight(), 5, x + w, y + j * borderSize, 0);
        }
        // One corner image serves all four corners by rotation: 90 at top right, 180 at bottom
        // right, 270 at bottom left, and unrotated at top left.
        graphics.drawRegion(GameScreen.cornerSprite.getImage(), 0, 0, GameScreen.cornerSprite.getWidth(), GameScreen.cornerSprite.getHeight(), 5, x + w, y - cornerSize, 0);
        graphics.drawRegion(GameScreen.cornerSprite.getImage(), 0, 0, GameScreen.cornerSprite.getWidth(), GameScreen.cornerSprite.getHeight(), 3, x + w, y + h, 0);
        graphics.drawRegion(GameScreen.cornerSprite.getImage(), 0, 0, GameScreen.cornerSprite.getWidth(), GameScreen.cornerSprite.getHeight(), 6, x - cornerSize, y + h, 0);
        Painter.drawImageAt(painter, GameScreen.cornerSprite, x - cornerSize, y - cornerSize, 0);
        // The clip goes back to the full logical screen, not to whatever clip the caller had set.
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, which pin the two labels to the bottom
     * corners.
     */
    public static void drawSoftKeys(final Painter painter, final String left, final String right) {
        TextRenderer.drawOutlined(painter, left, 0, GameScreen.screenHeight, -1, 0, 36);
        TextRenderer.drawOutlined(painter, right, GameScreen.screenWidth, GameScreen.screenHeight, -1, 0, 40);
    }

    public static void drawText(final Painter painter, final String text, final int x, final int y, final int width, final int height, final short[] clip) {
        // Draws in white (0xFFFFFF) through the given clip.
        TextRenderer.drawStringClipped(painter, text, x, y, 16777215, 0, clip);
    }

    /**
     * Walks the text one character at a time: '|' starts a new line, '#' followed by six hex
     * digits sets the colour, and any other character is drawn at a width measured by the shared
     * font. Returns the number of lines; a final '|' or a wrap on the last character adds none. A
     * null clip means the full screen, and the clip is reset to full screen before returning.
     */
    public static int drawRichText(final Painter painter, final String text, final int x, final int y, final int width, final short[] clip) {
        final Graphics graphics = painter.getGraphics();
        if (clip == null) {
            graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        } else {
            graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
        }
        int penX = x;
        int penY = y;
        int lineWidth = 0;
        int n7 = 0;
        int lineCount = 1;
        int color = -1;
        graphics.setColor(-1);
        int pos = 0;
        while (pos < text.length()) {
            final char ch;
            if ((ch = text.charAt(pos)) == '|') {
                penX = x;
                lineWidth = 0;
                penY += GameScreen.lineHeight;
                if (pos < text.length() - 1) {
                    ++lineCount;
                }
            } else if (ch == '#') {
                // "#rrggbb" switches the text colour
                final char[] hex = text.substring(pos + 1, pos + 1 + 6).toCharArray();
                // Builds the colour by shifting each digit 4 bits per remaining place, so "ff0000"
                // gives 0xFF0000; non-hex characters count as 0.
                int rgb = 0;
                for (int i = 0; i < hex.length; ++i) {
                    int digit = 0;
                    if (hex[i] >= '0' && hex[i] <= '9') {
                        digit = hex[i] - '0';
                    } else if (hex[i] >= 'a' && hex[i] <= 'f') {
                        digit = hex[i] - 'a' + 10;
                    } else if (hex[i] >= 'A' && hex[i] <= 'F') {
                        digit = hex[i] - 'A' + 10;
                    }
                    rgb += digit << (hex.length - i - 1 << 2);
                }
                color = rgb;
                graphics.setColor(color);
                // Skips the six digits; the ++pos below then steps past the last of them.
                pos += 6;
            } else {
                final String string = ch + "";
                final int stringWidth = font.stringWidth(string);
                TextRenderer.drawChar(painter, ch, penX, penY, color, clip);
                penX += stringWidth;
                lineWidth += stringWidth;
                // Wraps when one more average-width character would not fit: with width 100,
                // charWidth 12 and 90 pixels drawn, 102 > 100 wraps. penY isn't advanced when the
                // next character is '|', because that bar advances it.
                if (lineWidth + GameScreen.charWidth > width) {
                    penX = x;
                    lineWidth = 0;
                    if (pos != text.length() - 1 && text.charAt(pos + 1) != '|') {
                        penY += GameScreen.lineHeight;
                    }
                    if (pos != text.length() - 1) {
                        ++lineCount;
                    }
                }
            }
            ++pos;
        }
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        return lineCount;
    }

    /**
     * The flags are set before the thread starts, so the next paint already shows the load screen
     * with an empty bar and the run loop stops updating scenes.
     */
    private static void startLoading(final Callback callback) {
        GameScreen.loading = true;
        GameScreen.loadProgress = 0;
        GameScreen.needClear = true;
        new Thread(new ResourceLoader(callback)).start();
    }

    public final void requestRedraw() {
        ((Canvas) this.getCanvas()).repaint();
    }

    protected final void update() {
    }

    protected final void onStart() {
    }

    /**
     * Losing focus stops music unless the app is exiting, and sets paused and inactive: scene
     * updates halt and paint shows the pause screen.
     */
    @Override
    public final void onPaused() {
        System.out.println("pauseAppEvent");
        if (!GameEngine.exitRequested) {
            SoundPlayer.stop();
        }
        GameScreen.paused = true;
        GameScreen.active = false;
    }

    /**
     * Only active is restored. paused stays set, so the pause screen remains and music waits for
     * key 5 in the run loop.
     */
    @Override
    public final void onResumed() {
        System.out.println("resumeAppEvent");
        GameScreen.active = true;
        if (!GameEngine.exitRequested && !GameScreen.paused) {
            SoundPlayer.resume();
        }
    }

    static int getLoadProgress() {
        return GameScreen.loadProgress;
    }

    /**
     * Returns the value before incrementing it: a call at 0 returns 0 and leaves 1.
     */
    static int nextLoadProgress() {
        return GameScreen.loadProgress++;
    }
}
