/*
 * Runs one playable map of the game. loadStep builds a level in numbered stages: reset, scene
 * bundle, battle and HUD resources, tile map, hero, spawned objects, level script, save restore
 * and view setup. Each frame, update sends the key to at most one open panel, then advances the
 * level script, NPC dialog commands, the camera and every live object. paint then draws the map,
 * overlays, HUD and modal panels in a fixed layer order. Most state sits in static fields shared
 * with GameScreen, MainMenu, Hero and the AI classes, so flags such as dialogActive, confirmOpen
 * or fadingOut gate both input and script progress. Scripts call back through execute, and
 * progress is written to and read from MIDP record stores in one fixed field order.
 */
package game.core;

import app.anim.FrameInfo;
import app.anim.GameContext;
import app.anim.Sprite;
import app.anim.AnimData;
import app.anim.TileMap;
import app.billing.BillingSession;
import app.data.DataRecord;
import app.data.DataBank;
import app.gfx.Image2;
import app.gfx.Painter;
import app.gfx.SoundPlayer;
import app.gfx.TextRenderer;
import app.gfx.GameView;
import app.script.CommandHandler;
import app.script.ExecContext;
import app.script.ScriptEngine;
import util2.MathUtils;
import game.ai.Angel;
import game.ai.Creature;
import game.ai.Hero;
import game.ai.Monster;
import game.ai.Trap;
import game.ai.UnitAi;
import game.ai.MonsterAi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class GameController
    implements CommandHandler, GameText, Callback {

    /**
     * Scene bundle opened from scene.bin; it supplies the data tables, scripts and sprite sources
     * used by every spawn, and releaseLevel replaces it with a freshly opened one when one was
     * open.
     */
    public app.anim.GameContext  sceneFile  = null;
    /**
     * Shortcut to sceneFile.data, reassigned whenever the bundle is reopened; record tables 2, 4,
     * 11, 13, 14 and 20 are read from it in this class.
     */
    public app.data.DataBank             sceneData        = null;

    /**
     * The single hero object; ensureHero creates it when missing and later map loads only teleport
     * it, and releaseLevel skips it so it survives map changes.
     */
    public static game.ai.Hero           hero                  = null;
    public static app.anim.Sprite          shadowSprite            = null;
    /**
     * Every Monster spawned for the current map; used for taunt picks, the minimap, script command
     * 17 and the tutorial action that enables all monsters, and emptied by releaseLevel.
     */
    public static Vector              enemies   = new Vector();
    /**
     * Angel NPCs of the current map, searched by objectId from NPC dialog commands, applyUnlocks
     * and the minimap.
     */
    public static Vector npcs = new Vector();
    private static Vector transientSprites = new Vector();
    private static Vector     messages      = new Vector();
    private static Vector tempSprites = new Vector();
    private static Vector extraSprites = new Vector();
    /**
     * Damage numbers as int[] {kind, value, x, y, age}: kind 0 to 3 picks the digit style, y falls
     * by 4 per frame and the entry is dropped once age reaches 16.
     */
    public static Vector floatingTexts = new Vector();
    /**
     * Traps of the current map, including portals added by addPortal; released and cleared by
     * releaseLevel.
     */
    public static Vector traps = new Vector();
    public static Vector sprites = new Vector();
    /**
     * Sprite the camera follows while followCamera is set; stage 35 points it at the hero and
     * releaseLevel clears it.
     */
    public static app.anim.Sprite          cameraTarget;
    /**
     * Map layer loaded by TileMap.loadMap as FrameInfo entries, each replaced in place by a
     * layer-3 object in stage 50; these are animated every frame but never run as AI.
     */
    private Vector sceneSprites     = new Vector();
    /**
     * Second map layer, replaced in place by layer-4 objects in stage 60; traps found here are run
     * through Trap.updateTrap each frame.
     */
    private Vector sceneActors   = new Vector();
    /**
     * Script-driven objects: entry 0 holds the level script and is removed in stage 70, the rest
     * become layer-5 objects, and stage 80 appends the hero. update runs AI on this list and stops
     * early while loadingActive is set.
     */
    public static Vector gameObjects = new Vector();
    /**
     * Rebuilt each frame in update from the on-screen entries of sceneSprites (visibleSprites) and
     * of sceneActors plus gameObjects (visibleActors), then handed to TileMap for drawing.
     */
    private Vector        visibleSprites = new Vector();
    private Vector   visibleActors = new Vector();

    /**
     * Draw-order rows {y, x, layer, objectId, index into visibleActors}; starts with room for 300
     * actors and is reallocated larger when more are visible, never shrunk.
     */
    private static int[][] sortBuffer = new int[300][5];
    private static int   frameCounter       = 0;

    /**
     * Runner for the level script from stage 70; script command 30 jumps it to a label, and
     * releaseLevel releases and clears it.
     */
    public static app.script.ScriptRunner scriptRunner         = null;
    public static boolean   hardMode          = false;
    public static boolean   saveAllowed          = true;
    /**
     * Set to halt script and NPC-dialog progress; set by requestState and the tutorial prompt,
     * cleared again on each map load in stage 98.
     */
    public static boolean   scriptsStopped           = false;
    /**
     * Set by script command 15 with argument 0 to hide the HUD; stage 1 shows it again.
     */
    private static boolean  hudHidden            = false;

    /**
     * killCount, potionsUsed, hpBonus and money are only stored and restored in this class, as
     * part of the save record.
     */
    public static int       killCount                = 0;
    public static int     potionsUsed          = 0;
    public static int              hpBonus              = 0;
    public               boolean   menuShowing            = false;
    /**
     * True once a message has been added; addMessage restarts messageTimer only while this is
     * false.
     */
    private               boolean    messageActive          = false;
    public static boolean              questPanelOpen       = false;
    /**
     * Quest shown by the completion panel and its page: step 0 shows the quest name, step 1 the
     * rewardTexts lines; key 4 or 5 advances, and leaving step 1 closes the panel.
     */
    private static int             questId        = -1;
    private static int             questStep      = 0;
    /**
     * Lines for the second page of the quest panel; drawQuestPanel reads them without a null
     * check, so they must be set before that page is shown.
     */
    public static String[]  rewardTexts          = null;
    private app.anim.Sprite panelSprite         = null;
    private boolean  messageFading      = false;
    private int         messageTimer       = 0;
    public static boolean  confirmOpen    = false;
    private static String[] confirmLines = null;
    public static int             money                = 0;
    /**
     * Story flag bytes, saved and restored as a byte array through AnimData.
     */
    public     byte[]   flagBytes   = new byte[82];
    private app.anim.Sprite hudSprite        = null;
    private app.anim.Sprite enemyHpSprite       = null;
    private app.anim.Sprite  bossHpSprite      = null;
    private app.anim.Sprite  bossIconSprite      = null;
    private app.gfx.Image2 screenBuffer      = null;
    private app.gfx.Image2 bossHpBar    = null;
    private app.gfx.Image2 enemyHpBar      = null;
    private app.anim.Sprite          enemyFrameSprite       = null;
    private app.gfx.Image2 battleUiImage      = null;
    public static app.anim.Sprite          skillEffectSprite      = null;
    private app.anim.Sprite  minimapFrame     = null;
    private app.anim.Sprite[]           portraitSprites    = new app.anim.Sprite[10];
    /**
     * Where the next map load places the hero: map id, pixel position and facing. Exits, scripts
     * and dialog commands write them before a scene change; spawnObject and ensureHero read them.
     */
    public static int              spawnMapId          = 58;
    public static int              menuMode            = 0;
    public static int              spawnX              = 100;
    public static int              spawnY              = 250;
    public static int              spawnDir            = 0;
    private static boolean       keyFound           = false;
    /**
     * Six ints per exit copied from a map record's children 9 to 15: exit tile id, target map,
     * target column, target row and facing; checkExit reads the first five of each six. Null when
     * the map has no exits.
     */
    private static int[]          exitTable             = null;
    /**
     * Chest records appended by saveMapChests, one int[] per call, and written whole into the save
     * record.
     */
    public static Vector savedChests = new Vector();
    /**
     * Chest entries of the current map as int[] of four values each; flattened by saveMapChests.
     */
    public static Vector    mapChests = new Vector();
    /**
     * Chest data for the current map from GameTables.getSavedChests, cleared on stage 1.
     */
    public static int[]                mapSavedChests                 = null;
    /**
     * Hit markers as int[] {x, y, frame}: drawMarkers replays the ticker sprite to that frame and
     * sets it to -1 once the animation finishes.
     */
    public static Vector                 markerList                  = new Vector();
    public NpcDialog             npcDialog                 = null;

    public app.anim.Sprite            ticker             = null;
    public static app.anim.Sprite    healEffectSprite      = null;
    public static app.anim.Sprite         buffEffectSprite       = null;
    public static app.anim.Sprite glowSprite              = null;
    private static app.anim.Sprite sparkSprite           = null;
    public static app.anim.Sprite    emoteSprite      = null;
    public static app.anim.Sprite    shieldEffectSprite      = null;

    /**
     * One-shot effect sprites; drawEffects draws and advances each, releasing and removing it when
     * its animation reports the end.
     */
    public static Vector          effects           = new Vector();
    /**
     * Smooth camera scroll: while cameraMoving, update moves the view scrollStep pixels per axis
     * toward scrollTargetX and scrollTargetY, which scrollCamera sets up.
     */
    public static boolean   cameraMoving         = false;
    public static int               scrollTargetX                   = 0;
    public static int               scrollTargetY                   = 0;
    private static int             scrollStep          = 0;
    private static int            scrollSteps               = 0;
    /**
     * Keeps a full-screen fill in fadeColor after a fade-out finishes, until fadeIn or a new map
     * clears it.
     */
    private static boolean  darkenActive       = false;
    private app.anim.Sprite        announceSprite     = null;
    private app.anim.Sprite         bannerSprite         = null;
    /**
     * Pixel width used to wrap dialog text into lines.
     */
    private static int             lineWrapWidth        = 194;
    /**
     * Side of the dialog portrait: 0 at the left for speaker 1, 1 at the right for every other
     * speaker.
     */
    private static int                 portraitSide      = 0;
    /**
     * Index of the first of the two dialog lines currently shown; dialogKey steps it by two.
     */
    private static int             pageIndex      = 0;
    public static boolean   dialogActive         = false;
    private static app.anim.Sprite   dialogPortrait       = null;
    private static app.anim.Sprite     dialogBox     = null;
    private static app.anim.Sprite   dialogFrame   = null;
    private static String[]                   dialogText    = null;
    public static boolean  textPanelActive          = false;
    private static String[]    textPanelLines        = null;
    public static  boolean     fadingOut             = false;
    public static boolean      fadingIn              = false;
    public static boolean  messagePanelActive      = false;
    /**
     * Color of the current fade-out and the darken fill; fadeIn reuses whatever color was last
     * set.
     */
    private static int                   fadeColor         = 0;
    private static String[]              messageLines          = null;
    /**
     * Shared counter: fade alpha for fadeOut and fadeIn, and frame count for the message panel, so
     * a fade and the message panel change the same value.
     */
    private static int                 fadeLevel          = 0;
    /**
     * Frames the message panel stays up; messageAlpha below is the gray level of its text, which
     * falls by 5 per frame after frame 50.
     */
    private static int               messageDuration       = 0;
    private static int             messageAlpha           = 255;
    public static boolean      exitsEnabled                = true;
    public static  int             pendingRoute              = -1;
    /**
     * Script-visible story variables: command 33 reads them (selector 1 eventArgA, 3 flagCounter,
     * anything else currentStage) and command 34 writes them; all three are saved.
     */
    public static  int             eventArgA                =  0;
    public static  int             currentStage          = 0;
    public static  int             flagCounter            = 0;
    /**
     * When true, update recenters the view on cameraTarget every frame; scripted camera moves turn
     * it off and dialog command 41 turns it back on.
     */
    public static  boolean followCamera = true;
    /**
     * When set, update calls Angel.updateTutorial each frame outside scenes 11, 21 and 22.
     */
    public static  boolean  angelRefresh            = false;
    public static  boolean               rewardOpen       = false;
    public static  boolean              loadingActive       = false;
    public static  boolean         resetSpawn         = false;
    /**
     * portalActive and regionOpen are saved and restored as byte arrays; portalMaps and regionMaps
     * are fixed and not part of the save.
     */
    public static byte[]          portalActive             = new byte[] {
            1, -1, -1, -1, -1, 1
    };
    public static short[]           portalMaps              = new short[] {
            0, 16, 29, 39, 55, 63
    };
    public static byte[]                regionOpen                = new byte[] {
            1, 1, -1, -1, -1, -1, -1
    };
    public static short[]              regionMaps              = new short[] {
            0, 1, 8, 21, 37, 47, 59
    };
    /**
     * Speaker being tracked by the quest arrow; -1 hides the arrow, and showDialog clears it when
     * that speaker talks.
     */
    public static int                trackedId             = -1;
    public static app.anim.Sprite                topSprite        = null;

    /**
     * Menu sprite ids indexed by the portrait column of table 14; showDialog skips indexes outside
     * this array.
     */
    private static short[]       portraitIds        = new short[] {
            38, 39, 41, 42, 43, 40, 44, 45, 46, 47, 48
    };

    /**
     * Cells {col, row} of exit tiles, filled by scanExitCells and drawn as dots on the minimap.
     */
    private Vector       exitCells      = new Vector();

    /**
     * Short message state {active, age in frames, x, y}; setMessage arms it and paint clears it
     * after 40 frames.
     */
    private int[]                    messageState          = new int[4];
    private String               messageText = null;
    private int                messageColor           = 0;
    private static int            maxMessages            = 10;
    /**
     * Exit tile ids of the current map, zero-terminated; loadExitTable fills at most seven and
     * scanExitCells stops at the first zero.
     */
    private int[]            exitTiles           = new int[7];
    /**
     * Object ids that spawnObject builds as Angel NPCs instead of generic sprites.
     */
    private short[]       npcTypes  = new short[] {4, 5, 3, 6, 2, 17, 14, 8, 9, 12, 7, 15,
         10, 13, 11, 18, 7001, 7002, 7003, 7004, 7005, 16};
    /**
     * Set by checkExit when an exit leads to a real map; while set, the hero marker in the next
     * map does not move the hero, so the exit's target spawn is kept. Stage 98 clears it.
     */
    public static boolean                 spawnFromExit              = false;
    /**
     * True while the hero stands on an exit tile; update flips it only when checkExit's result
     * changes.
     */
    public static boolean                onExit                  = false;
    /**
     * Frames since the last taunt; a new taunt is tried at 120, and drawTaunt ends one after 100
     * tauntTicks.
     */
    private int                  tauntCooldown       = 100;
    private int                 tauntTicks                = 0;
    private String[]                  tauntText         = null;
    /**
     * Cutscene mode: paint draws only actors over a translucent fill, and drawFlash may flash the
     * screen.
     */
    public static boolean                 cutscene                     = false;
    /**
     * Set by update while the hero is in state 20 or a cutscene runs; drawFlash consumes it once.
     */
    private static boolean                 flashPending       = false;
    private int                 idleTicks                = 0;
    private boolean                 stageFlag                = false;
    /**
     * When set, spawns go to the map center instead of the stored spawn point; stage 98 clears it.
     */
    private boolean                 centerSpawn                = false;
    public static boolean                shopOpen            = false;
    /**
     * Selected shop entry, 0 to 2, wrapping at both ends.
     */
    private static int               shopCursor       = 0;
    private app.anim.Sprite          shopIcon       = null;
    /**
     * restPending marks that the open confirm box is the rest question; restDone carries an
     * accepted rest until drawFadeOut finishes and heals the hero. While restDone is set, update
     * skips the quest and reward popups.
     */
    private static boolean                 restPending           = false;
    private static boolean                restDone       = false;
    /**
     * Adds the two choice labels and an extra 18-pixel row to the confirm box.
     */
    public static boolean            choiceActive = false;
    public static boolean            useMagicFruit = false;
    public static boolean                  questDone        = false;
    public static boolean                  tradeOpen, unlockFlag;
    private String                bannerText         = null;
    /**
     * Map-name banner: holds at bannerY for 40 frames, then rises one pixel per frame until above
     * -15.
     */
    private int                   bannerPhase        = 0;
    private int                   bannerY            = 0;
    private int                   bannerTimer        = 0;
    private boolean               bannerActive       = false;
    /**
     * Achievement pop-up: pickupItem indexes MainMenu.achievementNames, and pickupPhase steps
     * through slide-in, hold and slide-out.
     */
    private int                   pickupItem         = 0;
    private int                   pickupPhase        = 0;
    private int                   pickupY            = 0;
    private int                   pickupTimer        = 0;
    private boolean               pickupActive       = false;
    /**
     * Set in stage 99; the HUD is drawn only while this is true.
     */
    boolean                   mapVisible                 = true;
    private app.gfx.Image2    heroHpBar         = null;
    private app.gfx.Image2    heroExpBar   = null;
    private app.gfx.Image2    heroMpBar         = null;
    private app.gfx.Image2          arrowSprite          = null;
    public static Vector                   creatures  = new Vector();
    private app.gfx.Image2   fadeTile = null;
    /**
     * Width of each black curtain strip in the loading wipe, grown one pixel per frame.
     */
    public static int                  curtainWidth    = 0;
    private app.gfx.Image2          minimapTile          = null;
    /**
     * Frame counter shared by the quest arrow blink and the minimap hero blink.
     */
    private int                   arrowTimer          = 0;
    /**
     * Set by dialog command 20; hides the minimap when false.
     */
    public static boolean           showMinimap               = true;
    public static boolean              rewardPopupActive    = false;
    private  static String[] rewardLines          = null;
    private static boolean            promptActive = false;
    /**
     * Which action askConfirm queued, 0 or 1, run by update when the prompt is answered with key
     * 6.
     */
    private static  int                confirmAction          = 0;
    /**
     * Nine town NPC flags indexed by objectId - 2; applyUnlocks enables NPCs from it and
     * loadPortraits loads portrait i only when entry i - 1 is set.
     */
    public byte[] unlockFlags = new byte[] {1,1,1,1,1,0,0,0,0};
    /**
     * A scene change requested by requestState, applied at the start of the next update.
     */
    private static boolean            actionPending          = false;
    private static byte            pendingActionCode      = -1;
    /**
     * Set by loadGame so that stage 98 reads save slot saveSlot before the map finishes loading.
     */
    private static boolean                              loadPending           = false;
    private static int             saveSlot               = 0;

    /**
     * Only the NPC dialog runner is made here; all level content is built later by loadStep.
     */
    public GameController() {
        short[] bounds = {5, 112, 300, 250};
        npcDialog = new NpcDialog();
    }

    /**
     * Runs one numbered stage of building a map; other ids do nothing. Stages depend on each
     * other: 23 needs the bundle from 10, 35 creates the hero that 50, 80 and 98 use, and 70
     * expects gameObjects to start with the level script entry.
     */
    public final void        loadStep(int id) {
        switch (id) {
            case 1:
                {
                    // Drops per-map combat and UI state so no panel, boss fight or taunt from the
                    // previous map carries over.
                    System.gc();
                    hudHidden = false;
                    fadingOut = false;
                    fadeLevel = 0;
                    darkenActive = false;
                    mapSavedChests = null;
                    if (mapChests != null) {
                        mapChests.removeAllElements();
                        mapChests = null;
                        mapChests = new Vector();
                    }
                    if (sprites != null) {
                        sprites.removeAllElements();
                        sprites = null;
                        sprites = new Vector();
                    }
                    Monster.current = null;
                    MonsterAi.lastBossKilled = -1;
                    UnitAi.bossFight = false;
                    MonsterAi.taunting = false;
                    tauntTicks = 0;
                    tauntCooldown = 0;
                    pendingRoute = -1;
                    stageFlag = false;
                    dialogActive = false;
                    confirmOpen = false;
                    promptActive = false;
                    shopOpen = false;
                    rewardOpen = false;
                    textPanelActive = false;
                    restDone = false;
                    questPanelOpen = false;
                    rewardPopupActive = false;
                    loadingActive = false;
                    Hero.inputEnabled = true;
                    // Closes the menu on the controller held by GameScreen.subScreen.
                    GameScreen.subScreen.menuShowing = false;
                    return;
                }
            case 10:
                // The bundle is opened only once; later passes only rebind it to the script
                // engine.
                if (sceneFile == null) {
                    sceneFile = new GameContext("scene.bin", false);
                    sceneFile.cache.preload();
                    sceneData = sceneFile.data;
                }
                ScriptEngine.bind(sceneFile);
                return;
            case 20:
                loadBattleRes();
                return;
            case 21:
                loadHud();
                return;
            case 23:
                // Keeps the previous map id, which script command 29 returns, before switching to
                // the spawn map.
                GameScreen.lastMap = GameScreen.defaultParam;
                GameScreen.defaultParam = spawnMapId;
                TileMap.init(1);
                // Fills sceneSprites, sceneActors and gameObjects with FrameInfo entries that
                // stages 50, 60 and 70 turn into objects.
                TileMap.loadMap(GameTables.getMapFileId(spawnMapId), GameTables.getMapObjectSet(spawnMapId), sceneSprites,
                        sceneActors, gameObjects, sceneFile.pack);
                return;
            case 35:
                ensureHero();
                cameraTarget = hero;
                // Needs sceneData and the new map id, so it must run after stage 23 set
                // defaultParam.
                loadExitTable();
                mapSavedChests = GameTables.getSavedChests(GameScreen.defaultParam);
                return;
            case 50:
                // Each FrameInfo is replaced at the same index, so the list keeps its order and
                // size.
                for (int i = 0; i < sceneSprites.size(); i++) {
                    spawnObject((FrameInfo) sceneSprites.elementAt(i), sceneSprites, i, (byte) 3);
                }
                return;
            case 60:
                for (int i = 0; i < sceneActors.size(); i++) {
                    spawnObject((FrameInfo) sceneActors.elementAt(i), sceneActors, i, (byte) 4);
                }
                return;
            case 70:
                {
                    // Entry 0 carries the level script: its args become the runner's values before
                    // start, this controller handles its commands, and the entry is removed before
                    // the loop so every remaining index shifts down by one.
                    FrameInfo info = (FrameInfo) gameObjects.elementAt(0);
                    scriptRunner = sceneFile.scripts.getRunner(info.args.length);
                    for (int i = 0; i < info.args.length; i++) {
                        scriptRunner.setValue(i, info.args[i]);
                    }
                    scriptRunner.start(0);
                    scriptRunner.attach(this);
                    gameObjects.removeElementAt(0);
                    for (int i = 0; i < gameObjects.size(); i++) {
                        spawnObject((FrameInfo) gameObjects.elementAt(i), gameObjects, i, (byte) 5);
                    }
                    return;
                }
            case 80:
                // Appending the hero lets update run it with the other objects; releaseLevel skips
                // it so it is kept.
                gameObjects.addElement(hero);
                return;
            case 90:
                // A one-shot reset spawn; on map 0 it puts the hero at the center of tile (4, 20).
                // With 16-pixel tiles that is x 72, y 328, stored shifted left by 8.
                if (resetSpawn) {
                    resetSpawn = false;
                    if (GameScreen.defaultParam == 0) {
                        hero.setPosition(4 * TileMap.tileHeight + TileMap.tileHeight / 2 << 8,
                                20 * TileMap.tileHeight + TileMap.tileHeight / 2 << 8);
                        return;
                    }
                }
                break;
            case 98:
                floatingTexts.removeAllElements();
                saveMapChests();
                CommandDispatcher.storedValue = -1;
                spawnFromExit = false;
                scriptsStopped = false;
                scanExitCells();
                // Restores a save only after objects exist. Fields are read in exactly the order
                // saveGame writes them; the five shorts after the level are the save timestamp and
                // are skipped. If reading fails part way, fields read before the failure keep
                // their new values.
                if (loadPending) {
                    GameScreen.subScreen.ensureHero();
                    byte[] data = readRecord("saveData" + saveSlot);
                    if (data != null) {
                        try {
                            ByteArrayInputStream stream = new ByteArrayInputStream(data);
                            DataInputStream in = new DataInputStream(stream);
                            Hero.level = in.readShort();
                            in.readShort();
                            in.readShort();
                            in.readShort();
                            in.readShort();
                            in.readShort();
                            hardMode = AnimData.readBoolean(in);
                            keyFound = AnimData.readBoolean(in);
                            Hero.skillSlots = readVector(in);
                            Hero.inventoryList = readVector(in);
                            Hero.souls = in.readInt();
                            Hero.expCurrent = in.readInt();
                            Hero.expToNextLevel = in.readInt();
                            // The trailing HUD values start equal to the real ones so the bars
                            // show no catch-up after loading.
                            Hero.savedHp = Hero.hpCurrent = in.readShort();
                            Hero.savedMp = Hero.mpCurrent = in.readShort();
                            Hero.baseAttack = in.readShort();
                            Hero.baseDefense = in.readShort();
                            Hero.baseCrit = in.readShort();
                            Hero.hpBase = in.readShort();
                            Hero.mpBase = in.readShort();
                            Hero.extraWalkList = readVector(in);
                            Hero.pendingWalkList = readVector(in);
                            Hero.hpPotionCount = in.readInt();
                            Hero.equipSlots = AnimData.readByteArray(Hero.equipSlots, in);
                            killCount = in.readInt();
                            potionsUsed = in.readInt();
                            money = in.readInt();
                            savedChests = readVector(in);
                            eventArgA = in.readInt();
                            currentStage = in.readInt();
                            portalActive = AnimData.readByteArray(portalActive, in);
                            regionOpen = AnimData.readByteArray(regionOpen, in);
                            exitsEnabled = AnimData.readBoolean(in);
                            hpBonus = in.readInt();
                            MainMenu.achieveUnlocked = AnimData.readByteArray(MainMenu.achieveUnlocked, in);
                            MainMenu.specialItemIds = AnimData.readShortArray(MainMenu.specialItemIds, in);
                            MainMenu.quickSlots = AnimData.readShortArray(MainMenu.quickSlots, in);
                            MainMenu.autoUsePercents = AnimData.readByteArray(MainMenu.autoUsePercents, in);
                            MainMenu.freeQuestCount = in.readShort();
                            MainMenu.keyQuestCount = in.readShort();
                            GameScreen.subScreen.flagBytes = AnimData.readByteArray(GameScreen.subScreen.flagBytes, in);
                            flagCounter = in.readInt();
                            MainMenu.fullVersion = AnimData.readBoolean(in);
                            GameScreen.subScreen.unlockFlags = AnimData.readByteArray(GameScreen.subScreen.unlockFlags, in);
                            // Derived stats are recomputed once every saved base value is in
                            // place.
                            GameTables.recalcStats();
                            in.close();
                            stream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    loadSmsData();
                    loadPending = false;
                }
                // Starts the map-name banner from text column 16 of the map's record at y 14;
                // paint animates it.
                if (GameScreen.defaultParam >= 0) {
                    int mapId = GameScreen.defaultParam;
                    DataRecord record = GameScreen.subScreen.sceneData.getRecord(2, mapId);
                    GameScreen.subScreen.bannerText = record.getText(16);
                    GameScreen.subScreen.bannerPhase = 0;
                    GameScreen.subScreen.bannerTimer = 0;
                    GameScreen.subScreen.bannerY = 14;
                    GameScreen.subScreen.bannerActive = true;
                } else {
                    bannerActive = false;
                }
                // Map 0 is treated as the town: shops, quest target and status are refreshed and
                // the first matching story dialog starts; branches are checked in order, so a
                // finished quest 0 wins over the others. Other maps get the damage sprite once,
                // parked on its last frame, and battle music.
                if (GameScreen.defaultParam == 0) {
                    ShopManager.refreshShop();
                    GameTables.updateCurrentTarget();
                    GameTables.updateQuestStatus();
                    NpcDialog dialog = npcDialog;
                    if (GameTables.isQuestDone(0)) {
                        dialog.start(0);
                    } else if (GameTables.isQuestDone(5) && currentStage == 21) {
                        dialog.start(18);
                    } else if (GameTables.isQuestActive(12) && currentStage == 0) {
                        dialog.start(14);
                    } else if (GameTables.isQuestDone(12) && currentStage == 11) {
                        dialog.start(16);
                    }
                    applyUnlocks();
                    loadPortraits();
                } else {
                    if (Hero.damageSprite == null) {
                        Hero.damageSprite = new Sprite(sceneFile, (short) 42);
                        Hero.damageSprite.applyAnim(0);
                        Hero.damageSprite.setFrame(Hero.damageSprite.getFrameCount() - 1);
                    }
                    SoundPlayer.play("fight.mid", -1);
                    SoundPlayer.resume();
                }
                // centerSpawn is consumed here so it affects only this load.
                if (centerSpawn) {
                    centerSpawn = false;
                    return;
                }
                break;
            case 99:
                {
                    // The view is 33 pixels shorter than the screen; on a map narrower than the
                    // screen the view width is the map's pixel width, and paint centers the
                    // result.
                    int viewHeight = GameScreen.screenHeight - 33;
                    mapVisible = true;
                    if (TileMap.mapWidth * TileMap.tileHeight < GameScreen.screenWidth) {
                        GameView.setViewSize(GameView.designWidth, GameView.designHeight,
                                TileMap.mapWidth * TileMap.tileHeight, viewHeight);
                    } else {
                        GameView.setViewSize(GameView.designWidth, GameView.designHeight,
                                GameScreen.screenWidth, viewHeight);
                    }
                    if (cameraTarget != null) {
                        TileMap.centerOn(cameraTarget.getPosX() >> 8, cameraTarget.getPosY() >> 8);
                    } else {
                        TileMap.centerOn(0, 0);
                    }
                    // Clears keys pressed during loading so the hero does not move on the first
                    // frame.
                    MainMidlet.gameTask.resetKeys();
                    if (hero != null) {
                        hero.isMoving = false;
                    }
                    // On map 77 the hero is forced into state 0 facing direction 0.
                    if (GameScreen.defaultParam == 77) {
                        hero.changeState((byte) 0, (byte) 0);
                    }
                    break;
                }
            default:
                break;
        }
    }

    // Collects the map cells whose exit tiles belong to this level.
    private void scanExitCells() {
        // Only tile ids 20 to 26 are compared with exitTiles, one sample per cell, and the list is
        // rebuilt from scratch on each map load for the minimap.
        exitCells.removeAllElements();
        for (int row = 0; row < TileMap.mapHeight; row++) {
            for (int col = 0; col < TileMap.mapWidth; col++) {
                short tile = TileMap.tileAt(col * TileMap.tileHeight + 2 / TileMap.tileHeight << 8,
                        row * TileMap.tileHeight + 2 / TileMap.tileHeight << 8);
                boolean isExit = false;
                if (tile <= 26 && tile >= 20) {
                    for (int k = 0; k < exitTiles.length && exitTiles[k] != 0; k++) {
                        if (tile == exitTiles[k]) {
                            isExit = true;
                            break;
                        }
                    }
                }
                if (isExit) {
                    int[] cell = {col, row};
                    exitCells.addElement(cell);
                }
            }
        }
    }

    private static void saveMapChests() {
        if (mapChests == null) {
            return;
        }
        // Layout: map id, then four ints per chest; two chests give a 9-int record {mapId, a0, a1,
        // a2, a3, b0, b1, b2, b3}.
        int[] record = new int[(mapChests.size() << 2) + 1];
        record[0] = GameScreen.defaultParam;
        for (int i = 0; i < mapChests.size(); i++) {
            int[] entry = (int[]) mapChests.elementAt(i);
            record[(i << 2) + 1] = entry[0];
            record[(i << 2) + 2] = entry[1];
            record[(i << 2) + 3] = entry[2];
            record[(i << 2) + 4] = entry[3];
        }
        // Appended on every call, so each map load adds one record, even for an empty chest list.
        savedChests.addElement(record);
    }

    /**
     * Shows a one-line message at x 1, y 255 in colorId; paint removes it after 40 frames.
     */
    public final void setMessage(String message, int colorId) {
        messageText = message;
        messageState = (new int[] {1, 0, 1, 255});
        messageColor = colorId;
    }

    /**
     * True only when no confirm box, dialog, text panel or reward pop-up is open and hero input is
     * enabled.
     */
    public static  boolean isIdle() {
        if (!confirmOpen && !dialogActive && !textPanelActive && !rewardPopupActive &&
                game.ai.Hero.inputEnabled) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Wraps on '|' to 100 pixels; drawConfirm sizes its box from the resulting line count.
     */
    public static void showConfirm(String message) {
        confirmLines = app.gfx.TextRenderer.wrapText(message, '|', 100);
        confirmOpen = true;
    }

    /**
     * Draws the confirm box centered; a single line sets the width to its character count times
     * CHAR_WIDTH, so 6 characters at 12 pixels give a 72-pixel box. Choice mode adds an 18-pixel
     * row with the two labels at the box's left and right edges.
     */
    public static void drawConfirm(app.gfx.Painter g) {
        int left = GameScreen.screenWidth / 2 - 50;
        int top = GameScreen.screenHeight / 2 - 18;
        int width = 100;
        int height = confirmLines.length * 18;
        int boxX = left;
        if (confirmLines.length == 1) {
            width = confirmLines[0].length() * CHAR_WIDTH;
            boxX = GameScreen.screenWidth / 2 - width / 2;
        }
        if (choiceActive || promptActive) {
            height += 18;
        }
        GameScreen.drawFrame(g, boxX, top, width, height);
        if (confirmLines.length == 1) {
            app.gfx.TextRenderer.drawString(g, confirmLines[0], GameScreen.centerX, top, 0xffffff, 17);
        }
        else {
            for (int i = 0; i < confirmLines.length; i++) {
                app.gfx.TextRenderer.drawString(g, confirmLines[i], GameScreen.centerX - 50,
                        GameScreen.centerY - 18 + i * 18, 0xffffff, 0);
            }
        }
        if (choiceActive || promptActive) {
            app.gfx.TextRenderer.drawString(g, "\u662f", boxX, top + confirmLines.length * 18 + 2, 0xffffff, 20);
            app.gfx.TextRenderer.drawString(g, "\u5426", boxX + width, top + confirmLines.length * 18 + 2, 0xffffff, 24);
        }
    }

    /**
     * The first message after an idle period restarts messageTimer at 112. Each add trims right
     * away, so the list is at most one over maxMessages and the loop removes index 0, the oldest
     * entry.
     */
    public final void addMessage(String text) {
        if (!messageActive) {
            messageFading = false;
            messageTimer = 112;
        }
        messageActive = true;
        messages.addElement(text);
        if (messages.size() > maxMessages){
            for (int i = 0; i < messages.size() - maxMessages; i++) {
                messages.removeElementAt(i);
            }
        }
    }

    /**
     * Builds exitTiles and exitTable from children 9 to 15 of the map's record in table 2. The
     * count is of non-null children but the copy reads children 9 onward, so exits must be stored
     * contiguously from child 9. Children 9 and 10 present give count 2, a 12-int table and
     * exitTiles {t9, t10, 0, ...}.
     */
    private void loadExitTable() {
        exitTiles = new int[7];
        exitTable = null;
        app.data.DataRecord mapRecord;
        mapRecord = sceneData.getRecord(2, GameScreen.defaultParam);
        if (mapRecord == null) {
            return;
        }
        int count = 0;
        for (int i = 9; i < 16; i++) {
            if (mapRecord.getChild(i) == null) {
                continue;
            }
            count++;
        }

        if (count == 0) {
            return;
        }
        exitTable = new int[count * 6];
        for (int i = 0; i < count; i++) {
            app.data.DataRecord exitRecord = mapRecord.getChild(i + 9);
            exitTiles[i] = exitRecord.getInt(0);
            for (int j = 0; j < 6; j++) {
                exitTable[i * 6 + j] = exitRecord.getInt(j);
            }
        }
    }

    /**
     * Turns one FrameInfo into a live object and stores it back at collection[index]. Checks run
     * in order: monster id ranges, script triggers 498 and 499, NPC types, the hero marker (id 1),
     * actors listed in table 11 as traps, then a plain sprite. Returns the monster, trap or sprite
     * built, or null for triggers, NPCs and the hero marker; when no monster is chosen the
     * FrameInfo is left in place.
     */
    private app.anim.Sprite spawnObject(app.anim.FrameInfo obj, Vector collection, int index, byte layer) {
        app.anim.Sprite result = null;
        if ((obj.id >= 2000 && obj.id < 3000) ||
                (obj.id >= 5000 && obj.id < 6000)) {
            if (obj.id < 2000) {
                return null;
            }
            boolean flag = false;
            // Ids 5000 to 5999 are moved down by 3000 into the normal range and mark a respawning
            // monster; 5012 becomes 2012 with respawns set. This changes obj.id itself.
            if (obj.id >= 5000) {
                obj.id -= 3000;
                flag = true;
            }
            // The map's spawn table picks the monster type; a null record or type -1 leaves this
            // point empty.
            app.data.DataRecord spawnRecord = GameTables.pickSpawnMonster(GameScreen.defaultParam, obj.id);
            if (spawnRecord == null) {
                return null;
            }
            app.data.DataRecord mapRecord = GameTables.getMapMonsterGroup(GameScreen.defaultParam);
            int tid = spawnRecord.getInt(0);
            if (tid == -1) {
                return null;
            }
            game.ai.Monster monster = new game.ai.Monster(sceneFile, tid);
            monster.visible = true;
            monster.spawnCode = obj.id;
            monster.applyAnim(1);
            // Positions are 8-bit fixed point: pixel coordinates shifted left by 8.
            game.ai.MonsterAi.placeUnit(monster, obj.x << 8, obj.y << 8);
            monster.setFrame(0);
            // The name comes from the map's monster group record; the level is rolled separately
            // for each monster.
            monster.label = mapRecord.getChild(1).getChild(1).getText(0);
            monster.level = (short) GameTables.rollMonsterLevel(GameScreen.defaultParam);
            monster.typeId = (byte) spawnRecord.getId();
            monster.poolId = (byte) mapRecord.getId();
            monster.respawns = flag;
            GameTables.initMonster(monster);
            monster.setEnabled(obj.enabled == 1);
            monster.layer = 4;
            game.ai.MonsterAi.setState(monster, (byte) 0);
            collection.setElementAt(monster, index);
            enemies.addElement(monster);
            return monster;
        }
        // Script triggers become CommandDispatcher objects that run the object's args as a script;
        // update skips them for drawing and AI.
        if (obj.id == 499 || obj.id == 498) {
            CommandDispatcher trigger = new CommandDispatcher();
            if (obj.args != null) {
                trigger.script = this.sceneFile.scripts.getRunner(obj.args.length);
                for (int i2 = 0; i2 < obj.args.length; i2++) {
                    trigger.script.setValue(i2, obj.args[i2]);
                }
                trigger.objectId = obj.id;
                trigger.script.start(0);
                trigger.script.attach(trigger);
            }
            collection.setElementAt(trigger, index);
            return null;
        }
        short typeId = obj.id;
        boolean matched = false;
        for (int entryIndex = 0; entryIndex < npcTypes.length; entryIndex++) {
            if (typeId == npcTypes[entryIndex]) {
                matched = true;
                break;
            }
        }
        // NPCs run their own script when args are present and are added to npcs so commands can
        // find them by objectId.
        if (matched) {
            game.ai.Angel angel = new game.ai.Angel(this.sceneFile, obj.actorId);
            angel.setPosition(obj.x << 8, obj.y << 8);
            angel.objectId = obj.id;
            angel.applyAnim(obj.anim);
            angel.setFrame(obj.frame);
            angel.setEnabled(obj.enabled == 1);
            angel.layer = layer;
            if (obj.args != null) {
                angel.script = this.sceneFile.scripts.getRunner(obj.args.length);
                for (int k2 = 0; k2 < obj.args.length; k2++) {
                    angel.script.setValue(k2, obj.args[k2]);
                }
                angel.script.start(0);
                angel.script.attach(angel);
            }
            collection.setElementAt(angel, index);
            npcs.addElement(angel);
            return null;
        }
        // The hero marker only sets the hero's script and, unless arriving by exit or reset, its
        // position and the stored spawn point; the hero itself joins gameObjects in stage 80 and
        // the FrameInfo stays in the list.
        if (obj.id == 1) {
            game.ai.Hero player = hero;
            if (obj.args != null) {
                player.script = this.sceneFile.scripts.getRunner(obj.args.length);
                for (int k = 0; k < obj.args.length; k++) {
                    player.script.setValue(k, obj.args[k]);
                }
                player.script.start(0);
                player.script.attach(player);
            }
            if (!spawnFromExit && !resetSpawn) {
                spawnX = obj.x;
                spawnY = obj.y;
                player.teleport(obj.x << 8, obj.y << 8);
                player.applyAnim(obj.anim);
            }
            if (centerSpawn) {
                player.teleport(TileMap.mapWidth * TileMap.tileHeight / 2 << 8, TileMap.mapHeight * TileMap.tileHeight / 2 << 8);
            }
            return null;
        }
        // Scans table 11 from record 0 until getRecord returns null, matching column 0 against
        // actorId. A positive anim selects a later record: a match at record 5 with anim 3 gives
        // recordIndex 7.
        int spriteId = obj.actorId;
        int animOffset = obj.anim;
        int recordIndex = 0;
        boolean found = false;
        app.data.DataRecord kindRecord = this.sceneData.getRecord(11, 0);
        while (kindRecord != null) {
            int value = kindRecord.getInt(0);
            if (value == spriteId) {
                recordIndex = animOffset > 0 ? recordIndex + animOffset - 1 : recordIndex;
                found = true;
                break;
            }
            recordIndex++;
            kindRecord = this.sceneData.getRecord(11, recordIndex);
        }
        if (found) {
            game.ai.Trap trap;
            // These four actor ids take their trap type from table 20, record obj.id - 3000, child
            // 1 column 5, and get kind 6.
            if (obj.actorId == 186 || obj.actorId == 105 || obj.actorId == 187 || obj.actorId == 185) {
                app.data.DataRecord recordB = this.sceneData.getRecord(20, obj.id - 3000);
                app.data.DataRecord inner = recordB.getChild(1);
                int trapType = inner.getInt(5);
                trap = new game.ai.Trap(this.sceneFile, trapType);
                trap.kind = 6;
            } else {
                trap = new game.ai.Trap(this.sceneFile, obj.actorId);
            }

            trap.setPosition(obj.x << 8, obj.y << 8);
            // During a reset spawn, a kind-4 trap becomes the spawn point and the hero is placed
            // one tile below it.
            if (trap.kind == 4 && resetSpawn) {
                spawnX = obj.x;
                spawnY = obj.y;
                hero.setPosition(trap.getPosX(), trap.getPosY() + (TileMap.tileHeight << 8));
            }
            trap.recordId = recordIndex;
            trap.objectId = obj.id;
            if (obj.actorId != 21) {
                trap.applyAnim(obj.anim);
            }
            trap.setFrame(obj.frame);
            trap.setEnabled(obj.enabled == 1);
            result = trap;
            // cells lists the fixed-point points the trap covers: kind 4 uses one of two fixed
            // 12-point patterns chosen by animation, kind 7 two points two tiles left and right,
            // kind 8 a 5 by 3 block.
            if (trap.recordId != -1) {
                int[][] offsets;
                if (trap.kind == 4) {
                    if (trap.getAnimIndex() == 0) {
                        int offsetsAnim0[][] = {
                                {-2, 0}, {-1, 0}, {0, 0}, {1, 0}, {2, 0}, {3, 0}, {
                                        -3, 1
                                }, {2, 1}, {3, 1}, {0, 2}, {1, 2}, {2, 2}
                        };
                        offsets = offsetsAnim0;
                    } else {
                        int offsetsAnim1[][] = {
                                {-3, 0}, {-2, 0}, {-1, 0}, {0, 0}, {1, 0}, {2, 0}, {
                                        -3, 1
                                }, {-2, 1}, {3, 1}, {0, 2}, {-1, 2}, {-2, 2}
                        };
                        offsets = offsetsAnim1;
                    }
                    trap.cells = new int[offsets.length][2];
                    for (int k = 0; k < offsets.length; k++) {
                        trap.cells[k][0] = trap.getPosX() + offsets[k][0] * (TileMap.tileHeight << 8);
                        trap.cells[k][1] = trap.getPosY() + offsets[k][1] * (TileMap.tileHeight << 8);
                    }

                } else if (trap.kind == 7) {
                    trap.cells = new int[2][2];
                    trap.cells[0][0] = trap.getPosX() - 2 * (TileMap.tileHeight << 8);
                    trap.cells[0][1] = trap.getPosY();

                    trap.cells[1][0] = trap.getPosX() + 2 * (TileMap.tileHeight << 8);
                    trap.cells[1][1] = trap.getPosY();
                } else if (trap.kind == 8) {
                    // Rows -2 to 0 and columns -2 to 2 map to index (row + 2) * 5 + col + 2, so
                    // row -2 col -2 is 0 and row 0 col 2 is 14.
                    trap.cells = new int[15][2];
                    for (int row = -2; row <= 0; row++) {
                        for (int col = -2; col < 3; col++) {
                            trap.cells[(row + 2) * 5 + col + 2][0] = trap.getPosX() + col * (TileMap.tileHeight << 8);
                            trap.cells[(row + 2) * 5 + col + 2][1] = trap.getPosY() + row * (TileMap.tileHeight << 8);
                        }
                    }
                } else {

                    app.data.DataRecord trapRecord = GameScreen.subScreen.sceneData.getRecord(11, trap.recordId);
                    // Other kinds read four ranges from the trap's table 11 record: left and up
                    // counts are negative, right and down positive, and column 7 of 0 gives no
                    // cells. Ranges {-2, 1, 0, 0} give the trap's own point plus points two and
                    // one tiles left and one tile right, four cells in all.
                    int[] ranges = GameTables.readProps(trapRecord, 1, 4);
                    if (trapRecord.getInt(7) == 0) {
                        trap.cells = null;
                    } else {
                        Vector points = new Vector();
                        points.addElement(new int[]{
                                trap.getPosX(), trap.getPosY()
                        });
                        if (ranges[0] != 0) {
                            for (int step = ranges[0]; step < 0; step++) {
                                int newX = trap.getPosX() + step * (TileMap.tileWidth << 8);
                                points.addElement(new int[]{
                                        newX, trap.getPosY()
                                });
                            }

                        }
                        if (ranges[1] != 0) {
                            for (int step = 1; step <= ranges[1]; step++) {
                                int newX = trap.getPosX() + step * (TileMap.tileWidth << 8);
                                points.addElement(new int[]{
                                        newX, trap.getPosY()
                                });
                            }
                        }
                        if (ranges[2] != 0) {
                            for (int step = ranges[2]; step < 0; step++) {
                                int newY = trap.getPosY() + step * (TileMap.tileWidth << 8);
                                points.addElement(new int[]{
                                        trap.getPosX(), newY
                                });
                            }
                        }
                        if (ranges[3] != 0) {
                            for (int step = 1; step <= ranges[3]; step++) {
                                int newY = trap.getPosY() + step * (TileMap.tileWidth << 8);
                                points.addElement(new int[]{
                                        trap.getPosX(), newY
                                });
                            }
                        }
                        trap.cells = new int[points.size()][2];
                        for (int k = 0; k < points.size(); k++) {
                            int point[] = (int[]) points.elementAt(k);
                            trap.cells[k] = point;
                        }
                    }
                }
            }
            // Runs once position, animation, frame and cells are all set.
            trap.refresh();

            trap.layer = layer;
            collection.setElementAt(trap, index);
            traps.addElement(trap);
        } else {
            // Any other actor becomes a plain sprite with the FrameInfo's animation, frame,
            // enabled flag and layer.
            app.anim.Sprite sprite = new app.anim.Sprite(this.sceneFile, obj.actorId);
            sprite.setPosition(obj.x << 8, obj.y << 8);
            sprite.objectId = obj.id;
            sprite.applyAnim(obj.anim);
            sprite.setFrame(obj.frame);
            sprite.setEnabled(obj.enabled == 1);
            sprite.layer = layer;
            result = sprite;
            collection.setElementAt(sprite, index);
        }
        return result;
    }

    /**
     * An existing hero is moved to the spawn point and stopped. Otherwise sprite 120 is created; a
     * new game resets its stats and inventory at level 1 and returns at the spawn point, while any
     * other case also honors centerSpawn.
     */
    private void ensureHero() {
        if (hero != null) {
            hero.teleport(spawnX << 8, spawnY << 8);
            hero.isMoving = false;
            if (centerSpawn) {
                hero.teleport(TileMap.mapWidth * TileMap.tileHeight / 2 << 8,
                        TileMap.mapHeight * TileMap.tileHeight / 2 << 8);
            }
            return;
        }
        Hero created = new Hero(sceneFile, (short) 120);
        created.teleport(spawnX << 8, spawnY << 8);
        created.objectId = 1;
        created.changeState(Hero.state, Hero.prevDirection);
        created.setFrame(0);
        created.setEnabled(true);
        created.layer = 4;
        hero = created;
        if (MainMenu.newGame) {
            MainMenu.newGame = false;
            created.lastHitTime = System.currentTimeMillis();
            Hero.level = 1;
            GameTables.resetGame(created);
            GameTables.initInventory();
            return;
        }
        created.teleport(spawnX << 8, spawnY << 8);
        created.isMoving = false;
        if (centerSpawn) {
            created.teleport(TileMap.mapWidth * TileMap.tileHeight / 2 << 8,
                    TileMap.mapHeight * TileMap.tileHeight / 2 << 8);
        }
    }

    /**
     * Frees every object, sprite and image of the current map and empties the lists, but keeps the
     * hero object and, if a scene bundle was open, reopens it so the next load finds it ready.
     */
    public final void releaseLevel() {
        System.out.println("releaseLevelRes");
        for (int i = 0; i < sceneSprites.size(); i++) {
            ((Sprite) sceneSprites.elementAt(i)).release();
        }
        for (int i = 0; i < sceneActors.size(); i++) {
            ((Sprite) sceneActors.elementAt(i)).release();
        }
        // The hero is skipped; each other object is released by type, monsters through MonsterAi.
        for (int i = 0; i < gameObjects.size(); i++) {
            Object object = gameObjects.elementAt(i);
            if (!(object instanceof Hero)) {
                if (object instanceof Angel) {
                    ((Angel) object).release();
                }
                if (object instanceof Trap) {
                    ((Trap) object).release();
                }
                if (object instanceof Monster) {
                    MonsterAi.releaseUnit((Monster) object);
                }
                if (object instanceof Sprite) {
                    ((Sprite) object).release();
                }
            }
        }
        if (effects != null) {
            for (int i = 0; i < effects.size(); i++) {
                ((Sprite) effects.elementAt(i)).release();
            }
        }
        for (int i = 0; i < traps.size(); i++) {
            ((Trap) traps.elementAt(i)).release();
        }
        for (int i = 0; i < extraSprites.size(); i++) {
            ((Sprite) extraSprites.elementAt(i)).release();
        }
        for (int i = 0; i < sprites.size(); i++) {
            ((Sprite) sprites.elementAt(i)).release();
        }
        sprites.removeAllElements();
        effects.removeAllElements();
        sceneSprites.removeAllElements();
        sceneActors.removeAllElements();
        gameObjects.removeAllElements();
        visibleSprites.removeAllElements();
        visibleActors.removeAllElements();
        traps.removeAllElements();
        enemies.removeAllElements();
        npcs.removeAllElements();
        extraSprites.removeAllElements();
        tempSprites.removeAllElements();
        transientSprites.removeAllElements();
        messages.removeAllElements();
        TileMap.unload();
        Hero.releaseAllResources();
        if (scriptRunner != null) {
            scriptRunner.release();
            scriptRunner = null;
        }
        if (ScriptEngine.current != null) {
            ScriptEngine.current = null;
        }
        // When a bundle was open it is reopened right away, so stage 10 of the next load only
        // rebinds it.
        if (sceneFile != null) {
            sceneFile.data.release();
            sceneFile.texts.clear();
            sceneFile.cache.clear();
            sceneFile.scripts.release();
            sceneFile = null;
            sceneFile = new GameContext("scene.bin", false);
            sceneFile.cache.preload();
            sceneData = sceneFile.data;
            System.gc();
        }
        // Each field is assigned releaseSprite's null so no released sprite stays referenced.
        hudSprite = releaseSprite(hudSprite);
        bossHpSprite = releaseSprite(bossHpSprite);
        bossIconSprite = releaseSprite(bossIconSprite);
        enemyFrameSprite = releaseSprite(enemyFrameSprite);
        topSprite = releaseSprite(topSprite);
        shadowSprite = releaseSprite(shadowSprite);
        ticker = releaseSprite(ticker);
        healEffectSprite = releaseSprite(healEffectSprite);
        buffEffectSprite = releaseSprite(buffEffectSprite);
        glowSprite = releaseSprite(glowSprite);
        sparkSprite = releaseSprite(sparkSprite);
        skillEffectSprite = releaseSprite(skillEffectSprite);
        emoteSprite = releaseSprite(emoteSprite);
        shieldEffectSprite = releaseSprite(shieldEffectSprite);
        minimapFrame = releaseSprite(minimapFrame);
        Hero.pointerSprite = releaseSprite(Hero.pointerSprite);
        bannerSprite = releaseSprite(bannerSprite);
        enemyHpSprite = releaseSprite(enemyHpSprite);
        dialogBox = releaseSprite(dialogBox);
        dialogFrame = releaseSprite(dialogFrame);
        for (int i = 0; i < portraitSprites.length; i++) {
            portraitSprites[i] = releaseSprite(portraitSprites[i]);
        }
        if (announceSprite != null) {
            announceSprite.release();
            announceSprite = null;
        }
        cameraTarget = null;
        screenBuffer = null;
        bossHpBar = null;
        enemyHpBar = null;
        battleUiImage = null;
        heroHpBar = null;
        heroExpBar = null;
        heroMpBar = null;
        minimapTile = null;
        fadeTile = null;
        arrowSprite = null;
        GameScreen.hitNumSprite = null;
        GameScreen.criticalHitSprite = null;
        GameScreen.cornerSprite = null;
        GameScreen.borderSprite = null;
        GameScreen.hurtSprite = null;
        GameScreen.suckNumSprite = null;
        GameScreen.littleNumSprite = null;
        GameScreen.hitNumSprite = null;
        GameScreen.comboNumSprite = null;
        GameScreen.comboWordsSprite = null;
        GameScreen.statisticsNumSprite = null;
        GameScreen.lvNumSprite = null;
        System.gc();
    }

    /**
     * Ends a whole game: releases the level, clears shops, story variables, inventory and skills,
     * and drops GameScreen's reference to this controller.
     */
    public final void releaseGame() {
        System.out.println("releaseGame");
        releaseLevel();
        ShopManager.clearAll();
        eventArgA = 0;
        currentStage = 0;
        Hero.inventoryList.removeAllElements();
        Hero.skillSlots.removeAllElements();
        if (GameScreen.subScreen != null) {
            GameScreen.subScreen = null;
        }
    }

    /**
     * Always returns null, so callers free and clear a field in one assignment.
     */
    public static Sprite releaseSprite(Sprite sprite) {
        if (sprite != null) {
            sprite.release();
        }
        return null;
    }

    // Returns true while the hero stands on one of the level's exit tiles and prepares the target spawn.
    private boolean checkExit() {
        // The first exit whose tile matches the hero's tile wins; its target column and row become
        // pixels through tileWidth. With 16-pixel tiles, row {21, 3, 10, 5, 2, x} sends the hero
        // to map 3 at (160, 80) facing 2. A target map of -1 still returns true but leaves
        // spawnFromExit unset.
        if (exitTable != null && exitsEnabled && !menuShowing && hero != null) {
            for (int i = 0; i < exitTable.length / 6; i++) {
                int tile = exitTable[i * 6];
                if (TileMap.tileAt(hero.getPosX(), hero.getPosY()) == tile) {
                    spawnMapId = exitTable[i * 6 + 1];
                    spawnX = exitTable[i * 6 + 2] * TileMap.tileWidth;
                    spawnY = exitTable[i * 6 + 3] * TileMap.tileWidth;
                    Hero.prevDirection = (byte) (spawnDir = exitTable[i * 6 + 4]);
                    if (spawnMapId != -1) {
                        spawnFromExit = true;
                    }
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Advances one frame. A pending scene change is taken first; then the key goes to at most one
     * open panel, in the order dialog, confirm box, shop, reward, text panel, quest or reward
     * pop-up. An open menu ends the frame there. Otherwise exits, camera, the level script and NPC
     * dialog advance, every object is updated, visible actors are sorted, and a taunt may start.
     */
    public final void update() {
        if (GameScreen.paused) {
            return;
        }
        // requestState only records the change; it is applied here at the start of a frame. Code 3
        // also releases the whole game and switches to the main music.
        if (actionPending) {
            GameScreen.instance.changeScene(pendingActionCode);
            if (pendingActionCode == 3) {
                GameScreen.subScreen.releaseGame();
                SoundPlayer.play("main.mid", -1);
                SoundPlayer.resume();
            }
            actionPending = false;
            return;
        }
        // Arms the one-frame flash drawn by drawFlash.
        if (Hero.state == 20 || cutscene) {
            flashPending = true;
        }
        if (GameScreen.paused) {
            return;
        }
        int key = GameScreen.instance.getFiredKey();
        // While a dialog is open every key goes to dialogKey and is then cleared.
        if (dialogActive) {
            dialogKey(key);
            GameScreen.instance.resetKeys();
        } else if (confirmOpen) {
            // For the rest question, key 5 accepts and starts a black fade-out whose end heals the
            // hero, and key 6 declines; both close the box.
            if (restPending) {
                if (key == 5) {
                    restPending = false;
                    confirmOpen = false;
                    restDone = true;
                    choiceActive = false;
                    fadeOut(0);
                } else if (key == 6) {
                    restPending = false;
                    confirmOpen = false;
                    choiceActive = false;
                }
                MainMidlet.gameTask.resetKeys();
            } else if (promptActive) {
                if (key == 5) {
                    confirmOpen = false;
                    promptActive = false;
                } else if (key == 6) {
                    confirmOpen = false;
                    promptActive = false;
                    switch (confirmAction) {
                        // Action 0 sets the story stage to 9 and requests scene 11 with map 77 at
                        // pixel (30, 23).
                        case 0:
                            dialogActive = false;
                            currentStage = 9;
                            spawnMapId = 77;
                            spawnX = 30;
                            spawnY = 23;
                            spawnDir = 0;
                            Hero.prevDirection = 0;
                            if (spawnMapId == -1) {
                                spawnMapId = 0;
                                spawnX = 15 * TileMap.tileWidth;
                                spawnY = 38 * TileMap.tileWidth;
                                spawnDir = 0;
                                Hero.prevDirection = 0;
                            }
                            GameScreen.instance.changeScene(11);
                            break;
                        // Action 1 shows a hint, sets stage 10, unblocks exits, input and the
                        // camera, sets equipment slot 2 to 1 and enables every monster.
                        case 1:
                            scriptsStopped = true;
                            showText("\u9760\u8fd1\u5149\u5708\u8fdb\u5165\u4e0b\u4e00\u5f20\u5730\u56fe");
                            eventArgA = 0;
                            currentStage = 10;
                            exitsEnabled = true;
                            Hero.inputEnabled = true;
                            cameraTarget = hero;
                            followCamera = true;
                            Hero.equipSlots[2] = 1;
                            for (int i = 0; i < enemies.size(); i++) {
                                ((Monster) enemies.elementAt(i)).setEnabled(true);
                            }
                            break;
                        default:
                            break;
                    }
                }
                MainMidlet.gameTask.resetKeys();
            }
        } else if (shopOpen) {
            // Keys 0 and 2 move the cursor with wrap-around; 4 or 5 opens menu state 14, 12 or 13
            // for cursor 0, 1 or 2; 6 closes.
            switch (key) {
                case 0:
                    if (--shopCursor < 0) {
                        shopCursor = 2;
                    }
                    break;
                case 2:
                    if (++shopCursor > 2) {
                        shopCursor = 0;
                    }
                    break;
                case 4:
                case 5:
                    shopOpen = false;
                    if (shopCursor == 0) {
                        GameScreen.menu.setState((byte) 14);
                        break;
                    }
                    if (shopCursor == 1) {
                        GameScreen.menu.setState((byte) 12);
                        break;
                    }
                    if (shopCursor == 2) {
                        GameScreen.menu.setState((byte) 13);
                    }
                    break;
                case 6:
                    shopOpen = false;
                    break;
                default:
                    break;
            }
            GameScreen.instance.resetKeys();
        } else if (rewardOpen) {
            // Closing the reward view drops all effects and sets fadeLevel to 240.
            if (key == 4) {
                rewardOpen = false;
                messagePanelActive = false;
                for (int i = 0; i < effects.size(); i++) {
                    ((Sprite) effects.elementAt(i)).release();
                }
                effects.removeAllElements();
                fadeLevel = 240;
                MainMidlet.gameTask.consumeKey(4);
            }
        } else if (textPanelActive) {
            if (key == 4) {
                textPanelActive = false;
                textPanelLines = null;
                MainMidlet.gameTask.consumeKey(4);
            }
            MainMidlet.gameTask.resetKeys();
        } else if (!restDone) {
            // Quest panel: key 4 or 5 moves from the name page to the reward page, then closes it
            // and shows the learn message; quest 4 also opens a text panel first.
            if (questPanelOpen) {
                switch (questStep) {
                    case 0:
                        if (key != 5 && key != 4) {
                            break;
                        }
                        questStep = 1;
                        break;
                    case 1:
                        if (key != 5 && key != 4) {
                            break;
                        }
                        questStep = 0;
                        questPanelOpen = false;
                        if (questId == 4) {
                            showText("\u5df2\u81ea\u52a8\u5b58\u6863");
                        }
                        GameTables.showLearnMessage(questId);
                        break;
                    default:
                        break;
                }
                MainMidlet.gameTask.resetKeys();
                MainMidlet.gameTask.resetKeys();
            } else if (rewardPopupActive) {
                if (key == 4) {
                    rewardPopupActive = false;
                    MainMidlet.gameTask.consumeKey(4);
                }
                MainMidlet.gameTask.resetKeys();
            }
        } else {
            MainMidlet.gameTask.resetKeys();
        }
        // With the menu open, nothing else in the game advances this frame.
        if (menuShowing) {
            GameScreen.menu.handleNavigation();
            return;
        }
        // onExit changes only when checkExit's result changes, but checkExit rewrites the spawn
        // fields on every frame the hero stands on an exit.
        if (onExit) {
            if (!checkExit()) {
                onExit = false;
            }
        } else if (checkExit()) {
            onExit = true;
        }
        if (hero != null && Hero.state == 24) {
            hero.handleMenuChoice(GameScreen.instance.getFiredKey());
        }
        TileMap.clearVisited();
        if (followCamera && cameraTarget != null) {
            TileMap.followTarget(cameraTarget.getPosX() >> 8, cameraTarget.getPosY() >> 8);
        }
        // Moves the view by scrollStep on each axis and snaps to the target within one step. With
        // view x 100, target 130 and step 8: 108, 116, 124, then 130; cameraMoving ends when both
        // axes match.
        if (cameraMoving) {
            int camX = TileMap.getViewX();
            int camY = TileMap.getViewY();
            int stepX = scrollStep;
            int stepY = scrollStep;
            if (scrollTargetX < camX) {
                stepX = -stepX;
            }
            if (scrollTargetY < camY) {
                stepY = -stepY;
            }
            int nextX = camX + stepX;
            int nextY = camY + stepY;
            if (MathUtils.abs(scrollTargetX - camX) < scrollStep) {
                nextX = scrollTargetX;
            }
            if (MathUtils.abs(scrollTargetY - camY) < scrollStep) {
                nextY = scrollTargetY;
            }
            TileMap.setPosition(nextX, nextY);
            if (TileMap.getViewX() == scrollTargetX && TileMap.getViewY() == scrollTargetY) {
                cameraMoving = false;
            }
        }
        frameCounter++;
        // The level script runs only when no panel, fade, dialog, camera move or message is
        // active; in scene 11 the rest of the frame is skipped.
        if (!scriptsStopped && !confirmOpen && !rewardPopupActive && !questPanelOpen && !textPanelActive && !fadingIn
                && !fadingOut && !dialogActive && !cameraMoving && !messagePanelActive && ScriptEngine.current != null) {
            if (GameScreen.scene == 11) {
                return;
            }
            if (ScriptEngine.current != null) {
                ScriptEngine.current.update();
            }
        }
        // NPC dialog runs one command per frame under the same conditions; a delay set by command
        // 31 holds it for that many frames. command[0] is the opcode and the following entries its
        // arguments.
        if (npcDialog != null && npcDialog.running && !scriptsStopped && !confirmOpen && !rewardPopupActive
                && !questPanelOpen && !textPanelActive && !fadingIn && !fadingOut && !dialogActive && !cameraMoving
                && !messagePanelActive) {
            NpcDialog dialog = npcDialog;
            if (dialog.delay > 0) {
                dialog.delay--;
            } else {
                short[] command = dialog.commands[dialog.index];
                switch (command[0]) {
                    // Opcode 4 sets the showing flag of NPCs with objectId command[1].
                    case 4:
                        for (int i = 0; i < npcs.size(); i++) {
                            Angel angel = (Angel) npcs.elementAt(i);
                            if (angel.objectId == command[1]) {
                                angel.showing = command[2] == 1;
                            }
                        }
                        break;
                    // Opcode 10 plays animation command[2] on the hero when command[1] is 1,
                    // otherwise on matching NPCs.
                    case 10:
                        if (command[1] == 1) {
                            hero.changeState((byte) 0, hero.getDirection());
                            hero.applyAnim(command[2]);
                            break;
                        }
                        for (int i = 0; i < npcs.size(); i++) {
                            Sprite sprite = (Angel) npcs.elementAt(i);
                            if (sprite.objectId == command[1]) {
                                sprite.applyAnim(command[2]);
                            }
                        }
                        break;
                    // Opcode 14 enables or disables gameObjects sprites with objectId command[1].
                    case 14:
                        for (int i = 0; i < gameObjects.size(); i++) {
                            Object object = gameObjects.elementAt(i);
                            if (object instanceof Sprite && ((Sprite) object).objectId == command[1]) {
                                ((Sprite) object).setEnabled(command[2] == 1);
                            }
                        }
                        break;
                    // Opcode 16 records the cleared game and changes to scene 22.
                    case 16:
                        savePassData();
                        GameScreen.instance.changeScene(22);
                        break;
                    case 20:
                        showMinimap = command[1] == 1;
                        break;
                    // Opcode 26 changes map; target -1 falls back to map 0 at tile (15, 38).
                    case 26:
                        spawnMapId = command[1];
                        spawnX = command[2];
                        spawnY = command[3];
                        spawnDir = command[4];
                        Hero.prevDirection = (byte) command[4];
                        if (spawnMapId == -1) {
                            spawnMapId = 0;
                            spawnX = 15 * TileMap.tileWidth;
                            spawnY = 38 * TileMap.tileWidth;
                            spawnDir = 0;
                        }
                        GameScreen.instance.changeScene(11);
                        break;
                    case 31:
                        dialog.delay = command[1];
                        break;
                    case 34:
                        currentStage = command[1];
                        break;
                    // Opcode 35 jumps the view so tile (command[1], command[2]) is near the screen
                    // center, clamped to the map. With 16-pixel tiles, a 240-wide screen and tile
                    // x 20: 320 - 120 = 200. A negative tile halves the offset, and a negative
                    // result becomes half a tile.
                    case 35:
                        {
                            short tileY = command[2];
                            short tileX = command[1];
                            int halfWidth = GameScreen.screenWidth / 2;
                            int halfHeight = GameScreen.screenHeight / 2;
                            scrollTargetX = tileX * TileMap.tileHeight - halfWidth;
                            if (tileX < 0) {
                                scrollTargetX = tileX * TileMap.tileHeight / 2 - halfWidth;
                            }
                            if (scrollTargetX < 0) {
                                scrollTargetX = TileMap.tileHeight / 2;
                            }
                            if (scrollTargetX > TileMap.mapWidth * TileMap.tileHeight - GameScreen.screenWidth) {
                                scrollTargetX = TileMap.mapWidth * TileMap.tileHeight - GameScreen.screenWidth;
                            }
                            scrollTargetY = tileY * TileMap.tileHeight - halfHeight;
                            if (tileY < 0) {
                                scrollTargetY = tileY * TileMap.tileHeight / 2 - halfHeight;
                            }
                            if (scrollTargetY < 0) {
                                scrollTargetY = TileMap.tileHeight / 2;
                            }
                            if (scrollTargetY > TileMap.mapHeight * TileMap.tileHeight - GameScreen.screenHeight) {
                                scrollTargetY = TileMap.mapHeight * TileMap.tileHeight - GameScreen.screenHeight;
                            }
                            TileMap.setPosition(scrollTargetX, scrollTargetY);
                            followCamera = false;
                            break;
                        }
                    // Opcode 36 starts a smooth scroll at speed command[3]; a negative x targets
                    // the hero's current tile.
                    case 36:
                        {
                            short speed = command[3];
                            int tileY = command[2];
                            int tileX = command[1];
                            if (tileX < 0) {
                                tileX = (hero.getPosX() >> 8) / TileMap.tileHeight;
                                tileY = (hero.getPosY() >> 8) / TileMap.tileHeight;
                            }
                            scrollCamera(tileX, tileY, speed);
                            followCamera = false;
                            break;
                        }
                    // Opcodes 38, 39 and 71 take their text by index from the dialog's loaded
                    // texts, so opcode 1000 must load them first.
                    case 38:
                        showDialog(command[1], null, dialog.texts[command[2]]);
                        break;
                    case 39:
                        showMessage(dialog.texts[command[1]], command[2], command[3]);
                        break;
                    // Opcode 40 blocks hero input for 0, otherwise restores it and puts the hero
                    // in state 0.
                    case 40:
                        if (command[1] == 0) {
                            Hero.inputEnabled = false;
                            break;
                        }
                        Hero.inputEnabled = true;
                        hero.changeState((byte) 0, hero.getDirection());
                        break;
                    // Opcode 41 puts the camera back on the hero.
                    case 41:
                        if ((cameraTarget = hero) != null) {
                            followCamera = true;
                            TileMap.followTarget(cameraTarget.getPosX() >> 8, cameraTarget.getPosY() >> 8);
                        }
                        break;
                    // Opcode 43 shows icon frame command[2] for command[3] ticks over the hero (id
                    // 1) or matching NPCs.
                    case 43:
                        if (command[1] == 1) {
                            Hero.iconActive = true;
                            hero.iconDuration = command[3];
                            hero.iconFrame = (byte) command[2];
                            hero.iconTicks = 0;
                            break;
                        }
                        for (int i = 0; i < npcs.size(); i++) {
                            Angel angel = (Angel) npcs.elementAt(i);
                            if (angel.objectId == command[1]) {
                                angel.iconActive = true;
                                angel.iconDuration = command[3];
                                angel.iconFrame = (byte) command[2];
                                angel.iconTicks = 0;
                            }
                        }
                        break;
                    // Opcode 45 walks the hero (id 1) or matching NPCs to tile (command[2],
                    // command[3]) at speed command[4] with animation command[5]; targets past the
                    // map edge are clamped to the last column or row.
                    case 45:
                        if (command[1] == 1) {
                            hero.applyAnim(command[5]);
                            hero.moveSpeed = command[4];
                            hero.targetTileX = command[2];
                            hero.targetTileY = command[3];
                            if (hero.targetTileX >= TileMap.mapWidth) {
                                hero.targetTileX = TileMap.mapWidth - 1;
                            }
                            if (hero.targetTileY >= TileMap.mapHeight) {
                                hero.targetTileY = TileMap.mapHeight - 1;
                            }
                            hero.isMoving = true;
                            break;
                        }
                        for (int i = 0; i < npcs.size(); i++) {
                            Angel angel = (Angel) npcs.elementAt(i);
                            if (angel.objectId == command[1]) {
                                angel.applyAnim(command[5]);
                                angel.speed = command[4];
                                angel.targetX = command[2];
                                angel.targetY = command[3];
                                if (angel.targetX >= TileMap.mapWidth) {
                                    angel.targetX = TileMap.mapWidth - 1;
                                }
                                if (angel.targetY >= TileMap.mapHeight) {
                                    angel.targetY = TileMap.mapHeight - 1;
                                }
                                angel.moving = true;
                            }
                        }
                        break;
                    // Opcode 47 moves matching gameObjects sprites to the center of a tile and
                    // sets their animation.
                    case 47:
                        for (int i = 0; i < gameObjects.size(); i++) {
                            Object object = gameObjects.elementAt(i);
                            if (object instanceof Sprite && ((Sprite) object).objectId == command[1]) {
                                Sprite sprite = (Sprite) object;
                                sprite.setPosition(command[2] * TileMap.tileHeight + TileMap.tileHeight / 2 << 8,
                                        command[3] * TileMap.tileHeight + TileMap.tileHeight / 2 << 8);
                                sprite.applyAnim(command[4]);
                            }
                        }
                        break;
                    // Opcodes 48 and 55 fade out to black (0) and white (16777215); 58 fades in.
                    case 48:
                        fadeOut(0);
                        break;
                    case 52:
                        exitsEnabled = command[1] == 1;
                        break;
                    case 55:
                        fadeOut(16777215);
                        break;
                    case 58:
                        fadeIn();
                        break;
                    // Opcode 60 opens a shop or menu state: 3, 4 and 5 pick menu states 12, 14 and
                    // 13, 6 and 9 ask about resting, 8 opens the shop list.
                    case 60:
                        switch (command[1]) {
                            case 3:
                                GameScreen.menu.setState((byte) 12);
                                break;
                            case 4:
                                GameScreen.menu.setState((byte) 14);
                                break;
                            case 5:
                                GameScreen.menu.setState((byte) 13);
                                break;
                            case 6:
                            case 9:
                                askRest();
                                break;
                            case 8:
                                openShopMenu();
                                break;
                            default:
                                break;
                        }
                        break;
                    // Opcode 66 adds a quest; 68 completes it and opens the quest panel.
                    case 66:
                        GameTables.addQuest(command[1]);
                        break;
                    case 68:
                        GameTables.completeQuest(command[1]);
                        completeQuest(command[1]);
                        break;
                    case 71:
                        showText(dialog.texts[command[1]]);
                        break;
                    case 1000:
                        dialog.texts = dialog.loadTexts(command[1]);
                        break;
                    // Opcode 1001 swaps between two fixed unlock sets and reapplies them at once.
                    case 1001:
                        if (command[1] == 0) {
                            GameScreen.subScreen.unlockFlags = new byte[]{0, 0, 0, 0, 0, 0, 1, 1, 1};
                        } else {
                            GameScreen.subScreen.unlockFlags = new byte[]{1, 1, 1, 1, 1, 0, 0, 0, 0};
                        }
                        GameScreen.subScreen.applyUnlocks();
                        loadPortraits(); // 刚出现的城镇人物也要有头像（头像只在进城时按 unlockFlags 载入）
                        break;
                    // Opcode 1002 chains into another dialog; index is set to -1 so the increment
                    // below starts it at command 0.
                    case 1002:
                        dialog.running = false;
                        dialog.commands = null;
                        dialog.texts = null;
                        dialog.start(command[1]);
                        dialog.index = -1;
                        break;
                    default:
                        break;
                }
                dialog.index++;
                // Past the last command the dialog stops and drops its commands and texts.
                if (dialog.index >= dialog.commands.length) {
                    dialog.running = false;
                    dialog.commands = null;
                    dialog.texts = null;
                }
            }
        }
        // Visible lists are rebuilt from scratch each frame; scene sprites are animated whether or
        // not they are on screen.
        visibleSprites.removeAllElements();
        visibleActors.removeAllElements();
        for (int i = 0; i < sceneSprites.size(); i++) {
            Sprite sprite = (Sprite) sceneSprites.elementAt(i);
            if (sprite.looping) {
                sprite.advance(true);
            } else {
                sprite.advance(false);
            }
            if (TileMap.intersectsView(sprite)) {
                visibleSprites.addElement(sprite);
            }
        }
        for (int i = 0; i < sceneActors.size(); i++) {
            Object object = sceneActors.elementAt(i);
            if (object instanceof Trap) {
                Trap trap = (Trap) object;
                Trap.updateTrap(trap);
                if (TileMap.intersectsView(trap)) {
                    visibleActors.addElement(trap);
                }
            } else {
                Sprite sprite = (Sprite) object;
                sprite.advance(sprite.looping);
                if (TileMap.intersectsView(sprite)) {
                    visibleActors.addElement(sprite);
                }
            }
        }
        // Each object type has its own update: hero, monster AI, projectiles, NPCs and traps;
        // CommandDispatcher entries are skipped and the loop stops as soon as loadingActive is
        // set.
        for (int i = 0; i < gameObjects.size() && !loadingActive; i++) {
            Object object = gameObjects.elementAt(i);
            if (object != null) {
                if (object instanceof Hero) {
                    Hero player = (Hero) object;
                    player.update();
                    if (TileMap.intersectsView(player)) {
                        visibleActors.addElement(player);
                    }
                } else if (object instanceof Monster) {
                    Monster monster = (Monster) object;
                    MonsterAi.updateAi(monster);
                    if (TileMap.intersectsView(monster)) {
                        visibleActors.addElement(monster);
                    }
                } else if (object instanceof Creature) {
                    // Creatures of type 6 or with dataShot set are not animated here but still
                    // move through updateProjectile.
                    Creature effect = (Creature) object;
                    if (effect.typeId != 6 && !effect.dataShot) {
                        effect.advance(true);
                    }
                    MonsterAi.updateProjectile(effect);
                    if (TileMap.intersectsView(effect)) {
                        visibleActors.addElement(effect);
                    }
                } else if (!(object instanceof CommandDispatcher)) {
                    if (object instanceof Angel) {
                        Angel angel = (Angel) object;
                        Angel.updateAngel(angel);
                        if (TileMap.intersectsView(angel)) {
                            visibleActors.addElement(angel);
                        }
                    } else if (object instanceof Trap) {
                        Trap trap = (Trap) object;
                        Trap.updateTrap(trap);
                        if (TileMap.intersectsView(trap)) {
                            visibleActors.addElement(trap);
                        }
                    }
                }
            }
        }
        // Fills one row per visible actor; column 4 keeps its index in visibleActors so sorted
        // rows can be mapped back to sprites.
        int size = visibleActors.size();
        if (sortBuffer.length < size) {
            sortBuffer = new int[size][5];
        }
        for (int i = 0; i < size; i++) {
            Sprite sprite = (Sprite) visibleActors.elementAt(i);
            sortBuffer[i][0] = sprite.getPosY();
            sortBuffer[i][1] = sprite.getPosX();
            sortBuffer[i][2] = sprite.layer;
            sortBuffer[i][3] = sprite.objectId;
            sortBuffer[i][4] = i;
        }
        MathUtils.sortRows(sortBuffer, 0, size - 1);
        // Scenes 11, 21 and 22 skip the visibility update, the tutorial hook and taunts.
        if (GameScreen.scene != 11 && GameScreen.scene != 21 && GameScreen.scene != 22) {
            if (!menuShowing) {
                TileMap.updateVisible(visibleSprites, visibleActors, sortBuffer);
            }
            if (angelRefresh) {
                Angel.updateTutorial();
            }
            // Every 120 frames a random idle monster shouts a line.
            if (GameScreen.defaultParam != 0 && !MonsterAi.taunting && ++tauntCooldown >= 120) {
                tauntCooldown = 0;
                // Candidates must be on screen, enabled, visible, aggressive and not in stance 2;
                // the line set comes from column 13 of child 1 of the monster's table 4 record.
                // The cooldown counts only on maps other than 0 while no taunt is shown.
                Vector candidates = new Vector();
                for (int i = 0; i < enemies.size(); i++) {
                    Monster monster = (Monster) enemies.elementAt(i);
                    if (!MonsterAi.isOutsideScreen(monster) && monster.isEnabled() && monster.visible && monster.aggressive
                            && monster.stance != 2) {
                        candidates.addElement(monster);
                    }
                }
                if (candidates.size() != 0) {
                    int pick = MathUtils.randomInt(0, candidates.size());
                    MonsterAi.taunting = true;
                    MonsterAi.taunter = (Monster) candidates.elementAt(pick);
                    DataRecord record = sceneData.getRecord(4, MonsterAi.taunter.typeId);
                    int lineSet = record.getChild(1).getInt(13);
                    int line = MathUtils.randomInt(0, GameText.tauntLines[lineSet].length);
                    tauntText = TextRenderer.wrapText(GameText.tauntLines[lineSet][line], '|', 120);
                }
            }
            return;
        }
    }

    /**
     * Draws the taunt above the speaker: one line centered 50 pixels up, or several lines stacked
     * upward with the last at 50 up. It ends after 100 frames or when the speaker is disabled or
     * hidden, resetting the cooldown.
     */
    private void drawTaunt(Painter g) {
        if (!MonsterAi.taunting) {
            return;
        }
        int x = (MonsterAi.taunter.getPosX() >> 8) - TileMap.getViewX();
        int y = (MonsterAi.taunter.getPosY() >> 8) - TileMap.getViewY();
        if (tauntText != null) {
            if (tauntText.length <= 1) {
                TextRenderer.drawOutlined(g, tauntText[0], x, y - 50, -1, 0, 33);
            } else {
                for (int i = 0; i < tauntText.length; i++) {
                    TextRenderer.drawOutlined(g, tauntText[i], x - 60, y - 50 - (tauntText.length - 1 - i) * 18,
                            -1, 0, 48);
                }
            }
        }
        if (++tauntTicks >= 100 || !MonsterAi.taunter.isEnabled() || !MonsterAi.taunter.visible) {
            tauntTicks = 0;
            tauntCooldown = 0;
            MonsterAi.taunting = false;
        }
    }

    /**
     * Fills past the screen edges in black, or white (-1) when the hero's animation is 14, 15 or
     * 17, once per arming.
     */
    public static void drawFlash(Painter g) {
        if (!flashPending) {
            return;
        }
        if (Hero.state != 20 && !cutscene) {
            return;
        }
        int color = 0;
        if (hero.getAnimIndex() >= 14 && hero.getAnimIndex() <= 17 && hero.getAnimIndex() != 16) {
            color = -1;
        }
        Painter.fillRectColor(g, -100, -100, GameScreen.screenWidth + 200, GameScreen.screenHeight + 200, color);
        flashPending = false;
    }

    /**
     * Draws a frame in layers, each over the ones before: map or cutscene actors, taunts, markers,
     * effects, messages, quest arrow, damage numbers, pop-ups, HUD, banner, combo, menu, panels,
     * fades, dialog, text and message panels, and the loading curtain last. On a map narrower than
     * the screen the world is drawn into screenBuffer and centered afterwards.
     */
    public final void paint(Painter g) {
        Painter.fillRectColor(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0);
        Painter target = g;
        if (TileMap.mapWidth * TileMap.tileHeight < GameScreen.screenWidth) {
            if (screenBuffer == null) {
                screenBuffer = Image2.create(GameScreen.screenWidth, GameScreen.screenHeight);
            }
            target = screenBuffer.getGraphics();
        }
        // In hero state 20 or a cutscene the map is not drawn; a fill of 0x80000000, or 0x80FFFFFF
        // for animations 14, 15 and 17, is laid down and only NPCs, monsters and the hero are
        // drawn over it.
        if (Hero.state != 20 && !cutscene) {
            try {
                if (!menuShowing) {
                    TileMap.drawMap(target, visibleSprites, visibleActors, sortBuffer);
                }
            } catch (Exception e) {
                // A failure while drawing the map is logged with scene and map id and the frame
                // continues.
                System.out.println("" + e.getMessage());
                System.out.println("currentState=" + GameScreen.scene + " MapID=" + GameScreen.defaultParam);
            }
        } else if (hero != null) {
            int color = Integer.MIN_VALUE;
            if (hero.getAnimIndex() >= 14 && hero.getAnimIndex() <= 17 && hero.getAnimIndex() != 16) {
                color = -2130706433;
            }
            Painter.fillRectColor(target, -100, -100, GameScreen.screenWidth + 200, GameScreen.screenHeight + 200, color);
            for (int i = 0; i < visibleActors.size(); i++) {
                Object object = visibleActors.elementAt(i);
                if (object instanceof Angel || object instanceof Monster) {
                    Sprite sprite = (Sprite) object;
                    sprite.draw(target, (sprite.getPosX() >> 8) - TileMap.getViewX(),
                            (sprite.getPosY() >> 8) - TileMap.getViewY(), null);
                }
            }
            hero.draw(target, (hero.getPosX() >> 8) - TileMap.getViewX(), (hero.getPosY() >> 8) - TileMap.getViewY(),
                    null);
        }
        drawTaunt(g);
        drawMarkers(target);
        drawEffects(target);
        // The short message from setMessage is shown for 40 frames.
        if (messageState[0] != 0) {
            TextRenderer.drawString(g, messageText, messageState[2], messageState[3], messageColor, 0);
            if (++messageState[1] >= 40) {
                messageState[0] = 0;
            }
        }
        // Arrow around the hero pointing at the tracked quest target.
        if (!menuShowing && GameScreen.defaultParam == 0 && trackedId != -1 && Angel.trackedNpc != null
                && GameTables.distanceSquared(hero, Angel.trackedNpc) >= 3600) {
            // Shown only in town when the tracked NPC is at least 60 pixels away (distance squared
            // 3600). The tile comparison picks one of eight directions, each a 15-pixel column of
            // the arrow image, plus an offset from the hero. A target right and below gives
            // direction 7, drawn 21 pixels right and 6 down; every 30th frame is skipped to make
            // it blink.
            if (arrowSprite == null) {
                arrowSprite = Image2.load("arrowhead");
            }
            if (arrowSprite != null) {
                int targetCol = (Angel.trackedNpc.getPosX() >> 8) / TileMap.tileHeight;
                int targetRow = (Angel.trackedNpc.getPosY() >> 8) / TileMap.tileHeight;
                int heroCol = (hero.getPosX() >> 8) / TileMap.tileHeight;
                int heroRow = (hero.getPosY() >> 8) / TileMap.tileHeight;
                int direction = 0;
                int offsetX = 0;
                int offsetY = 0;
                if (targetCol > heroCol) {
                    if (targetRow > heroRow) {
                        direction = 7;
                        offsetX = 21;
                        offsetY = 6;
                    } else if (targetRow == heroRow) {
                        direction = 4;
                        offsetX = 24;
                        offsetY = -22;
                    } else {
                        direction = 2;
                        offsetX = 20;
                        offsetY = -51;
                    }
                } else if (targetCol == heroCol) {
                    if (targetRow > heroRow) {
                        direction = 6;
                        offsetX = -5;
                        offsetY = 10;
                    } else if (targetRow < heroRow) {
                        direction = 1;
                        offsetX = -8;
                        offsetY = -60;
                    }
                } else if (targetRow > heroRow) {
                    direction = 5;
                    offsetX = -30;
                    offsetY = 6;
                } else if (targetRow == heroRow) {
                    direction = 3;
                    offsetX = -39;
                    offsetY = -23;
                } else {
                    direction = 0;
                    offsetX = -31;
                    offsetY = -49;
                }
                if (++arrowTimer % 30 != 0) {
                    Painter.drawImage(g, arrowSprite, (hero.getPosX() >> 8) - TileMap.getViewX() + offsetX,
                            (hero.getPosY() >> 8) - TileMap.getViewY() + offsetY, direction * 15, 0, 15, 15, 0);
                }
                if (arrowTimer >= 100) {
                    arrowTimer = 0;
                }
            }
        }
        drawFloatingTexts(target);
        // Centers the offscreen frame: with a 240-pixel screen and a 160-pixel map it is drawn at
        // x 40, and the area to its right is filled black.
        if (TileMap.mapWidth * TileMap.tileHeight < GameScreen.screenWidth) {
            int mapPixels = TileMap.mapWidth * TileMap.tileHeight;
            Painter.fillRectColor(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0);
            Painter.drawImageAt(g, screenBuffer, (GameScreen.screenWidth - mapPixels) / 2, 0, 0);
            Painter.fillRectColor(g, (GameScreen.screenWidth - mapPixels) / 2 + mapPixels, 0, 300, GameScreen.screenHeight, 0);
        }
        // The pop-up rises from 309 to 271, waits 80 frames, then sinks to 310 and frees its
        // sprite; it stands still while the menu is open.
        if (pickupActive) {
            if (announceSprite == null) {
                announceSprite = MainMenu.loadMenuSprite((short) 58);
            }
            announceSprite.draw(g, GameScreen.centerX, pickupY, null);
            TextRenderer.drawString(g, MainMenu.achievementNames[pickupItem], GameScreen.centerX, pickupY - 9, -1, 17);
            if (!menuShowing) {
                switch (pickupPhase) {
                    case 0:
                        pickupY--;
                        if (pickupY <= 271) {
                            pickupY = 271;
                            pickupPhase = 1;
                        }
                        break;
                    case 1:
                        if (++pickupTimer >= 80) {
                            pickupPhase = 2;
                        }
                        break;
                    case 2:
                        if (++pickupY >= 310) {
                            if (announceSprite != null) {
                                announceSprite.release();
                                announceSprite = null;
                            }
                            pickupActive = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        if (!hudHidden && !menuShowing) {
            if (!cutscene && mapVisible) {
                hudSprite.draw(g, GameScreen.centerX, GameScreen.centerY, null);
                drawSkillBar(g);
                if (MainMenu.quickSlots[1] != -1) {
                    GameScreen.drawLittleNumbers(g, MainMenu.quickSlots[1], 208, 271, 1);
                }
                if (MainMenu.quickSlots[3] != -1) {
                    GameScreen.drawLittleNumbers(g, MainMenu.quickSlots[3], 230, 271, 1);
                }
                drawMinimap(g, 3, 3, 35, 35);
                // The saved HP and MP values trail the real ones: they jump up at once but fall
                // one point per frame, and are drawn as a second bar behind the real one. Widths
                // scale to 80, 84 and 49 pixels, so 30 of 120 HP gives 20 pixels; the MP bar grows
                // leftward from x 212.
                if (hero != null) {
                    if (Hero.savedHp > Hero.hpMax) {
                        Hero.savedHp = Hero.hpMax;
                    }
                    if (Hero.savedMp > Hero.mpMax) {
                        Hero.savedMp = Hero.mpMax;
                    }
                    if (Hero.savedHp < Hero.hpCurrent) {
                        Hero.savedHp = Hero.hpCurrent;
                    }
                    if (Hero.savedMp < Hero.mpCurrent) {
                        Hero.savedMp = Hero.mpCurrent;
                    }
                    if (Hero.savedHp > Hero.hpCurrent) {
                        Hero.savedHp--;
                    }
                    if (Hero.savedMp > Hero.mpCurrent) {
                        Hero.savedMp--;
                    }
                    int hpWidth = 80 * Hero.hpCurrent / Hero.hpMax;
                    int mpWidth = 84 * Hero.mpCurrent / Hero.mpMax;
                    int shownHpWidth = 80 * Hero.savedHp / Hero.hpMax;
                    int shownMpWidth = 84 * Hero.savedMp / Hero.mpMax;
                    int expWidth = 49 * Hero.expCurrent / Hero.expToNextLevel;
                    Painter.drawImage(g, heroHpBar, 31, 286, 0, 6, shownHpWidth, 6, 0);
                    Painter.drawImage(g, heroHpBar, 31, 286, 0, 0, hpWidth, 6, 0);
                    Painter.drawImage(g, heroMpBar, 212 - shownMpWidth, 286, 0, 6, shownMpWidth, 6, 0);
                    Painter.drawImage(g, heroMpBar, 212 - mpWidth, 286, 0, 0, mpWidth, 6, 0);
                    Painter.drawImage(g, heroExpBar, 32, 294, 0, 0, expWidth, heroExpBar.getHeight(), 0);
                    GameScreen.drawLvNumbers(g, Hero.level, 53, 302, 1);
                }
                // Boss fights show the focus unit's bar and icon, other fights the current
                // monster's; each branch frees the other's sprites so only one set is loaded.
                if (UnitAi.bossFight) {
                    if (enemyHpSprite != null) {
                        enemyHpSprite = releaseSprite(enemyHpSprite);
                    }
                    if (enemyFrameSprite != null) {
                        enemyFrameSprite = releaseSprite(enemyFrameSprite);
                    }
                    if (enemyHpBar != null) {
                        enemyHpBar = null;
                    }
                    if (bossIconSprite == null) {
                        bossIconSprite = MainMenu.loadMenuSprite((short) 32);
                    }
                    if (bossHpSprite == null) {
                        bossHpSprite = MainMenu.loadMenuSprite((short) 33);
                    }
                    if (bossHpBar == null) {
                        bossHpBar = Image2.load("bossHp");
                    }
                    bossIconSprite.setFrame(UnitAi.focusUnit.castTarget);
                    bossIconSprite.draw(g, GameScreen.centerX, GameScreen.centerY, null);
                    bossHpSprite.draw(g, GameScreen.centerX, GameScreen.centerY, null);
                    int barWidth = bossHpBar.getWidth() * UnitAi.focusUnit.hp / UnitAi.focusUnit.maxHp;
                    Painter.drawImage(g, bossHpBar, 56, 21, 0, 0, barWidth, bossHpBar.getHeight(), 0);
                } else if (Monster.current != null && Monster.current.visible && Monster.current.isEnabled()) {
                    if (bossIconSprite != null) {
                        bossIconSprite = releaseSprite(bossIconSprite);
                    }
                    if (bossHpBar != null) {
                        bossHpBar = null;
                    }
                    if (bossHpSprite != null) {
                        bossHpSprite = releaseSprite(bossHpSprite);
                    }
                    if (enemyHpBar == null) {
                        enemyHpBar = Image2.load("enemyHp");
                    }
                    if (enemyHpSprite == null) {
                        enemyHpSprite = MainMenu.loadMenuSprite((short) 56);
                    }
                    if (enemyFrameSprite == null) {
                        enemyFrameSprite = MainMenu.loadMenuSprite((short) 65);
                    }
                    int nameColor = -1;
                    if (Monster.current.stance == 1) {
                        nameColor = 2237183;
                    }
                    enemyHpSprite.draw(g, GameScreen.centerX, GameScreen.centerY, null);
                    TextRenderer.drawString(g, Monster.current.label, GameScreen.centerX, 5, nameColor, 17);
                    int barWidth = enemyHpBar.getWidth() * Monster.current.hp / Monster.current.maxHp;
                    Painter.drawImage(g, enemyHpBar, 72, 21, 0, 0, barWidth, enemyHpBar.getHeight(), 0);
                    if (enemyFrameSprite != null) {
                        enemyFrameSprite.setFrame(Monster.current.portraitFrame);
                        enemyFrameSprite.draw(g, 120, 160, null);
                    }
                    // Levels under 10 are drawn at x 49, higher levels at x 46.
                    if (Monster.current.level < 10) {
                        GameScreen.drawLvNumbers(g, Monster.current.level, 49, 8, 0);
                    } else {
                        GameScreen.drawLvNumbers(g, Monster.current.level, 46, 8, 0);
                    }
                }
            }
        }
        // The banner keeps moving while the menu is open, unlike the pick-up pop-up.
        if (bannerActive) {
            if (bannerSprite == null) {
                bannerSprite = MainMenu.loadMenuSprite((short) 64);
            }
            bannerSprite.draw(g, GameScreen.centerX, bannerY, null);
            TextRenderer.drawString(g, bannerText, GameScreen.centerX, bannerY - 9, -1, 17);
            switch (bannerPhase) {
                case 0:
                    if (++bannerTimer >= 40) {
                        bannerPhase = 1;
                    }
                    break;
                case 1:
                    if (--bannerY < -15) {
                        bannerActive = false;
                    }
                    break;
                default:
                    break;
            }
        }
        if (Hero.combo > 1) {
            GameScreen.drawComboWords(g, GameScreen.screenWidth - 60, 20);
            GameScreen.drawComboNumbers(g, Hero.combo, GameScreen.screenWidth - 40, 57);
        }
        if (menuShowing) {
            GameScreen.menu.paintBackground(g);
        }
        if (menuShowing) {
            GameScreen.menu.paintMenu(g);
        }
        if (questPanelOpen) {
            drawQuestPanel(g);
        }
        if (rewardPopupActive) {
            if (panelSprite == null) {
                panelSprite = new Sprite(MainMenu.menuBundle, (short) 53);
            }
            panelSprite.draw(g, GameScreen.centerX, GameScreen.centerY, null);
            TextRenderer.drawString(g, "\u83b7\u5f97\uff1a", GameScreen.centerX, 134, -1, 17);
            if (rewardLines != null) {
                MainMenu.drawScrollText(g, rewardLines, GameScreen.centerX - rewardLines[0].length() * CHAR_WIDTH / 2, 149,
                        132, 33);
            }
        }
        if (confirmOpen) {
            drawConfirm(g);
        }
        drawShopMenu(g);
        // Fades are skipped while a dialog is open, and the dialog is drawn after fades and
        // darkening, so it stays readable over them.
        if (fadingOut && !dialogActive) {
            drawFadeOut(g);
        }
        if (fadingIn && !dialogActive) {
            drawFadeIn(g);
        }
        if (darkenActive) {
            Painter.fillRectColor(g, -100, -100, GameScreen.screenWidth + 200, GameScreen.screenHeight + 200, fadeColor);
        }
        // Two lines of the dialog show at once, starting at pageIndex; the portrait is drawn at x
        // 50, or at the right edge with animation 1.
        if (dialogActive) {
            int portraitX = 50;
            int portraitY = GameScreen.screenHeight - 57;
            if (dialogPortrait != null) {
                dialogPortrait.applyAnim(0);
                if (portraitSide == 1) {
                    portraitX = GameScreen.screenWidth - 50;
                    dialogPortrait.applyAnim(1);
                }
                dialogPortrait.draw(g, portraitX, portraitY, null);
            }
            if (dialogBox != null) {
                dialogBox.draw(g, GameScreen.screenWidth / 2, GameScreen.screenHeight, null);
            }
            dialogFrame.draw(g, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, null);
            TextRenderer.drawString(g, dialogText[pageIndex], 26, 273, -1, 0);
            if (pageIndex < dialogText.length - 1) {
                TextRenderer.drawString(g, dialogText[pageIndex + 1], 26, 273 + TextRenderer.getFontHeight() + 1, -1, 0);
            }
        }
        if (textPanelActive) {
            drawText(g);
        }
        if (messagePanelActive) {
            drawMessage(g);
        }
        // The loading curtain is drawn last so it covers everything.
        drawLoading(g);
    }

    /**
     * Opens the scene bundle without preloading when none is loaded, then returns a sprite already
     * set to animation 0.
     */
    public static Sprite loadSceneSprite(short id) {
        if (GameScreen.subScreen.sceneFile == null) {
            GameScreen.subScreen.sceneFile = new GameContext("scene.bin", false);
        }
        Sprite sprite = new Sprite(GameScreen.subScreen.sceneFile, id);
        sprite.applyAnim(0);
        return sprite;
    }

    /**
     * Frees the battle sprites loaded by loadBattleRes; the shared number images are only dropped.
     */
    public final void releaseBattleRes() {
        ticker = releaseSprite(ticker);
        glowSprite = releaseSprite(glowSprite);
        shadowSprite = releaseSprite(shadowSprite);
        sparkSprite = releaseSprite(sparkSprite);
        skillEffectSprite = releaseSprite(skillEffectSprite);
        healEffectSprite = releaseSprite(healEffectSprite);
        buffEffectSprite = releaseSprite(buffEffectSprite);
        emoteSprite = releaseSprite(emoteSprite);
        shieldEffectSprite = releaseSprite(shieldEffectSprite);
        GameScreen.hitNumSprite = null;
        GameScreen.criticalHitSprite = null;
        GameScreen.comboWordsSprite = null;
        GameScreen.comboNumSprite = null;
        enemyHpBar = null;
    }

    /**
     * Loads battle sprites and number images, creating the images only when missing. The heal
     * effect is run to its last frame before use. The shield effect and the enemy bar are loaded
     * only off map 0.
     */
    public final void loadBattleRes() {
        ticker = new Sprite(sceneFile, (short) 41);
        glowSprite = new Sprite(sceneFile, (short) 107);
        shadowSprite = new Sprite(sceneFile, (short) 17);
        shadowSprite.setFrame(0);
        shadowSprite.setEnabled(true);
        sparkSprite = new Sprite(sceneFile, (short) 106);
        skillEffectSprite = new Sprite(sceneFile, (short) 39);
        healEffectSprite = new Sprite(sceneFile, (short) 110);
        healEffectSprite.applyAnim(0);
        while (!healEffectSprite.isLastFrame()) {
            healEffectSprite.advance(true);
        }
        buffEffectSprite = new Sprite(sceneFile, (short) 111);
        buffEffectSprite.applyAnim(0);
        emoteSprite = new Sprite(sceneFile, (short) 190);
        emoteSprite.setFrame(0);
        emoteSprite.setEnabled(true);
        if (GameScreen.hitNumSprite == null) {
            GameScreen.hitNumSprite = Image2.load("hitnum");
        }
        if (GameScreen.criticalHitSprite == null) {
            GameScreen.criticalHitSprite = Image2.load("hitnum_critical");
        }
        if (GameScreen.comboWordsSprite == null) {
            GameScreen.comboWordsSprite = Image2.load("comboWords");
        }
        if (GameScreen.comboNumSprite == null) {
            GameScreen.comboNumSprite = Image2.load("comboNum");
        }
        if (GameScreen.defaultParam != 0) {
            shieldEffectSprite = loadSceneSprite((short) 193);
            if (enemyHpSprite == null) {
                enemyHpSprite = MainMenu.loadMenuSprite((short) 56);
            }
            if (enemyHpBar == null) {
                enemyHpBar = Image2.load("enemyHp");
            }
        }
    }

    /**
     * Loads the HUD frame, top sprite and bar images, opening menu.bin if needed; unused cached
     * menu entries are released after the HUD sprite is built.
     */
    public final void loadHud() {
        if (MainMenu.menuBundle == null) {
            MainMenu.menuBundle = new GameContext("menu.bin", false);
            MainMenu.menuBundle.cache.preload();
        }
        hudSprite = new Sprite(MainMenu.menuBundle, (short) 31);
        MainMenu.menuBundle.cache.releaseUnused();
        topSprite = new Sprite(MainMenu.menuBundle, (short) 54);
        heroHpBar = Image2.load("heroHP");
        heroExpBar = Image2.load("heroExp");
        heroMpBar = Image2.load("heroMP");
        battleUiImage = Image2.load("menu_UI_battle_hui");
    }

    public final void releaseHud() {
        hudSprite = releaseSprite(hudSprite);
        topSprite = releaseSprite(topSprite);
        heroHpBar = null;
        heroExpBar = null;
        heroMpBar = null;
        battleUiImage = null;
    }

    public static void openShopMenu() {
        shopOpen = true;
        shopCursor = 0;
    }

    /**
     * Three shop names stacked 30 pixels apart; the selected one's icon uses animation 1.
     */
    private void drawShopMenu(Painter g) {
        if (!shopOpen) {
            return;
        }
        String[] names = {"\u836f\u5242\u5e97", "\u6c34\u6676\u5c4b", "\u9632\u5177\u5e97"};
        if (shopIcon == null) {
            shopIcon = MainMenu.loadMenuSprite((short) 13);
        }
        for (int i = 0; i < names.length; i++) {
            if (shopCursor == i) {
                shopIcon.applyAnim(1);
            } else {
                shopIcon.applyAnim(0);
            }
            shopIcon.draw(g, GameScreen.centerX, 115 + i * 30, null);
            TextRenderer.drawString(g, names[i], GameScreen.centerX, 106 + i * 30, -1, 17);
        }
    }

    /**
     * Opens the confirm box as the rest question with two choices; update handles the answer.
     */
    public static void askRest() {
        restPending = true;
        choiceActive = true;
        showConfirm("\u662f\u5426\u9700\u8981\u4f11\u606f\uff1f");
    }

    /**
     * Starts the achievement pop-up for entry item just below its resting height, at y 309.
     */
    public static void showPickup(int item) {
        GameScreen.subScreen.pickupItem = item;
        GameScreen.subScreen.pickupPhase = 0;
        GameScreen.subScreen.pickupTimer = 0;
        GameScreen.subScreen.pickupY = 309;
        GameScreen.subScreen.pickupActive = true;
    }

    /**
     * battleUiImage holds five equal columns. Column 0 covers slot 4 when equipment slot 5 is
     * empty; columns 1 to 4 are drawn over the slots of skills 5, 4, 3 and 1 with a height set by
     * the cooldown, full when that slot is empty. Cooldown 30 of 60 on a 20-pixel image covers 10
     * pixels.
     */
    private void drawSkillBar(Painter g) {
        int[][] slots = {{111, 297}, {135, 297}, {159, 297}, {183, 297}, {87, 297}};
        int[] skillIds = {5, 4, 3, 1};
        if (Hero.equipSlots[5] == -1) {
            Painter.drawImage(g, battleUiImage, slots[4][0], slots[4][1], 0, 0, battleUiImage.getWidth() / 5,
                    battleUiImage.getHeight(), 0);
        }
        for (int i = 0; i < skillIds.length; i++) {
            int height = 0;
            if (Hero.skillCooldowns[skillIds[i]] > 0) {
                height = battleUiImage.getHeight() * Hero.skillCooldowns[skillIds[i]] / Hero.skillCooldownMax[skillIds[i]];
            }
            if (Hero.equipSlots[skillIds[i]] == -1) {
                height = battleUiImage.getHeight();
            }
            Painter.drawImage(g, battleUiImage, slots[i][0], slots[i][1], (i + 1) * battleUiImage.getWidth() / 5, 0,
                    battleUiImage.getWidth() / 5, height, 0);
        }
    }

    /**
     * Removing a finished effect steps i back so the next entry is not skipped.
     */
    private static void drawEffects(Painter g) {
        if (effects.size() <= 0) {
            return;
        }
        for (int i = 0; i < effects.size(); i++) {
            Sprite effect = (Sprite) effects.elementAt(i);
            effect.draw(g, (effect.getPosX() >> 8) - TileMap.getViewX(),
                    (effect.getPosY() >> 8) - TileMap.getViewY(), null);
            if (effect.advance(true)) {
                effect.release();
                effects.removeElementAt(i);
                i--;
            }
        }
    }

    /**
     * An entry added at age 0 is drawn 17 times, rising 4 pixels per frame, and removed on the
     * frame it reaches 16; i is decremented on removal to keep the scan aligned.
     */
    private static void drawFloatingTexts(Painter g) {
        if (floatingTexts == null) {
            return;
        }
        if (floatingTexts.size() <= 0) {
            return;
        }
        for (int i = 0; i < floatingTexts.size(); i++) {
            int[] entry = (int[]) floatingTexts.elementAt(i);
            if (entry[0] == 0) {
                GameScreen.drawHitNumbers(g, entry[1], entry[2], entry[3]);
            } else if (entry[0] == 1) {
                GameScreen.drawCriticalHits(g, entry[1], entry[2], entry[3]);
            } else if (entry[0] == 2) {
                GameScreen.drawHurtNumbers(g, entry[1], entry[2], entry[3], 0);
            } else if (entry[0] == 3) {
                GameScreen.drawSuckNumbers(g, entry[1], entry[2], entry[3], 0);
            }
            if (entry[4] >= 16) {
                floatingTexts.removeElementAt(i--);
            }
            entry[3] -= 4;
            entry[4]++;
        }
    }

    /**
     * Creatures are advanced, moved and drawn here; only types 9, 10 and 13 are animated. Each
     * marker replays the ticker from frame 0 up to its stored frame, then stores the next frame,
     * or -1 once the animation is done; finished markers stay in the list.
     */
    private void drawMarkers(Painter g) {
        if (creatures != null && creatures.size() > 0) {
            for (int i = 0; i < creatures.size(); i++) {
                Creature effect = (Creature) creatures.elementAt(i);
                if (effect.typeId == 9 || effect.typeId == 10 || effect.typeId == 13) {
                    effect.advance(true);
                }
                MonsterAi.updateProjectile(effect);
                effect.draw(g, (effect.getPosX() >> 8) - TileMap.getViewX(),
                        (effect.getPosY() >> 8) - TileMap.getViewY(), null);
            }
        }
        if (markerList.size() == 0) {
            return;
        }
        for (int i = 0; i < markerList.size(); i++) {
            int[] marker = (int[]) markerList.elementAt(i);
            if (marker[2] != -1) {
                ticker.setFrame(0);
                boolean done = false;
                for (int k = 0; k < marker[2]; k++) {
                    done = ticker.advanceLoop(true);
                }
                if (done) {
                    marker[2] = -1;
                } else {
                    marker[2]++;
                    ticker.draw(g, marker[0], marker[1], null);
                }
            }
        }
    }

    /**
     * Sets the enabled flag on every sprite with this objectId in all three object lists.
     */
    public final void setEnabledById(int id, boolean enabled) {
        for (int i = 0; i < sceneActors.size(); i++) {
            Object object = sceneActors.elementAt(i);
            if (object instanceof Sprite && ((Sprite) object).objectId == id) {
                ((Sprite) object).setEnabled(enabled);
            }
        }
        for (int i = 0; i < sceneSprites.size(); i++) {
            Object object = sceneSprites.elementAt(i);
            if (object instanceof Sprite && ((Sprite) object).objectId == id) {
                ((Sprite) object).setEnabled(enabled);
            }
        }
        for (int i = 0; i < gameObjects.size(); i++) {
            Object object = gameObjects.elementAt(i);
            if (object instanceof Sprite && ((Sprite) object).objectId == id) {
                ((Sprite) object).setEnabled(enabled);
            }
        }
    }

    /**
     * Starts a smooth scroll centering tile (tileX, tileY), clamped so the view stays inside the
     * map; with 16-pixel tiles and a 240-pixel screen, tile 5 gives 80 - 120, clamped to 0. update
     * does the stepping.
     */
    public static void scrollCamera(int tileX, int tileY, int speed) {
        int halfWidth = GameScreen.screenWidth / 2;
        int halfHeight = GameScreen.screenHeight / 2;
        cameraMoving = true;
        if ((scrollTargetX = tileX * TileMap.tileHeight - halfWidth) < 0) {
            scrollTargetX = 0;
        } else if (scrollTargetX > TileMap.mapWidth * TileMap.tileHeight - GameScreen.screenWidth) {
            scrollTargetX = TileMap.mapWidth * TileMap.tileHeight - GameScreen.screenWidth;
        }
        if ((scrollTargetY = tileY * TileMap.tileHeight - halfHeight) < 0) {
            scrollTargetY = 0;
        } else if (scrollTargetY > TileMap.mapHeight * TileMap.tileHeight - GameScreen.screenHeight) {
            scrollTargetY = TileMap.mapHeight * TileMap.tileHeight - GameScreen.screenHeight;
        }
        scrollStep = speed;
        scrollSteps = MathUtils.abs(scrollTargetX - TileMap.getViewX()) / speed;
        if (MathUtils.abs(scrollTargetY - TileMap.getViewY()) / speed > scrollSteps) {
            scrollSteps = MathUtils.abs(scrollTargetY - TileMap.getViewY());
        }
    }

    /**
     * Builds a solid width by height image and returns it with alpha applied; fades use 40-pixel
     * tiles and the minimap 10-pixel ones.
     */
    public static Image2 createTile(int width, int height, int color, int alpha) {
        Image2 image = Image2.create(width, height);
        Painter.fillRectColor(image.getGraphics(), 0, 0, width, height, color);
        return Image2.withAlpha(image, alpha);
    }

    /**
     * fadeIn counts fadeLevel down from 255 and fadeOut up from 0; starting one stops the other.
     */
    public static void fadeIn() {
        fadingIn = true;
        darkenActive = false;
        fadeLevel = 255;
        fadingOut = false;
    }

    public static void fadeOut(int color) {
        fadingOut = true;
        fadeColor = color;
        fadeLevel = 0;
        fadingIn = false;
    }

    /**
     * Raises the overlay alpha by 8 per frame, covering the screen with 40-pixel tiles; from 0 it
     * passes 255 after 32 frames. At the end the darken fill takes over, but after an accepted
     * rest the hero is healed fully, the fill is cleared and a dialog is shown instead.
     */
    private void drawFadeOut(Painter g) {
        if (fadeLevel >= 255) {
            fadingOut = false;
            fadeLevel = 0;
            darkenActive = true;
            if (restDone) {
                Hero.hpCurrent = Hero.hpMax;
                Hero.mpCurrent = Hero.mpMax;
                restDone = false;
                darkenActive = false;
                showDialog(1, null, "\u7761\u5f97\u597d\u723d\u554a\uff01");
            }
        }
        if (fadeLevel > 255) {
            fadeTile = createTile(40, 40, fadeColor, 255);
        } else {
            fadeTile = createTile(40, 40, fadeColor, fadeLevel);
        }
        fadeLevel += 8;
        for (int row = 0; row < GameScreen.screenHeight / 40 + 1; row++) {
            for (int col = 0; col < GameScreen.screenWidth / 40 + 1; col++) {
                if (fadeTile != null) {
                    Painter.drawImageAt(g, fadeTile, col * fadeTile.getWidth(), row * fadeTile.getHeight(), 0);
                }
            }
        }
    }

    /**
     * Counts alpha down by 8 from 255 to -1 over 32 drawn frames, then ends; it uses the color of
     * the last fade-out.
     */
    private void drawFadeIn(Painter g) {
        if (fadeLevel < 0) {
            fadingIn = false;
            fadeLevel = 0;
            return;
        }
        fadeTile = createTile(40, 40, fadeColor, fadeLevel);
        for (int row = 0; row < GameScreen.screenHeight / 40 + 1; row++) {
            for (int col = 0; col < GameScreen.screenWidth / 40 + 1; col++) {
                if (fadeTile != null) {
                    Painter.drawImageAt(g, fadeTile, col * fadeTile.getWidth(), row * fadeTile.getHeight(), 0);
                }
            }
        }
        fadeLevel -= 8;
    }

    /**
     * Wraps text to 200 pixels and resets the shared frame counter fadeLevel that drawMessage
     * uses.
     */
    public static void showMessage(String text, int duration, int unused) {
        messageLines = TextRenderer.wrapText(text, '|', 200);
        fadeLevel = 0;
        messageDuration = duration;
        messagePanelActive = true;
        messageAlpha = 255;
    }

    /**
     * Blacks out the screen and centers the lines vertically, with every line's x taken from the
     * first line's length. After 50 frames the gray level drops 5 per frame, reaching 0 after 51
     * more, and the panel closes once the frame count reaches the duration.
     */
    private static void drawMessage(Painter g) {
        Painter.fillRectColor(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0);
        if (fadeLevel >= 50 && (messageAlpha -= 5) <= 0) {
            messageAlpha = 0;
        }
        int color = (messageAlpha << 16) + (messageAlpha << 8) + messageAlpha;
        for (int i = 0; i < messageLines.length; i++) {
            int x = GameScreen.centerX - messageLines[0].length() * CHAR_WIDTH / 2;
            TextRenderer.drawString(g, messageLines[i], x, GameScreen.screenHeight / 2 + i * TextRenderer.getFontHeight()
                    - messageLines.length * TextRenderer.getFontHeight() / 2, color, 0);
        }
        if (++fadeLevel >= messageDuration) {
            messagePanelActive = false;
        }
    }

    /**
     * In town the portrait belongs to portraitSprites and is kept; elsewhere it was created by
     * showDialog and is released.
     */
    private static void closeDialog() {
        pageIndex = 0;
        dialogText = null;
        dialogActive = false;
        if (GameScreen.defaultParam != 0) {
            dialogPortrait = releaseSprite(dialogPortrait);
        }
    }

    /**
     * Key 4 turns to the next two lines and closes the dialog when the current page holds the last
     * lines; key 5 closes at once. showDialog resets pageIndex for the next dialog.
     */
    public static void dialogKey(int key) {
        if (key == 4) {
            if (pageIndex >= dialogText.length - 2) {
                closeDialog();
            }
            pageIndex += 2;
            MainMidlet.gameTask.consumeKey(4);
            return;
        }
        if (key == 5) {
            closeDialog();
            MainMidlet.gameTask.consumeKey(5);
        }
    }

    /**
     * Draws black strips every 15 pixels that widen one pixel per frame; the label appears once
     * they meet, and past 16 the scene changes to 17 with the width held at 15.
     */
    private static void drawLoading(Painter g) {
        if (!loadingActive) {
            return;
        }
        int columns = GameScreen.screenWidth / 15 + 1;
        for (int i = 0; i < columns; i++) {
            Painter.fillRectColor(g, i * 15, 0, curtainWidth, GameScreen.screenHeight, 0);
        }
        if (curtainWidth >= 15) {
            TextRenderer.drawString(g, "loading...", 1, GameScreen.screenHeight - 1, -1, 36);
        }
        if (++curtainWidth > 16) {
            GameScreen.instance.changeScene(17);
            curtainWidth = 15;
        }
    }

    /**
     * Draws a fixed 35 by 35 minimap at (3, 3): a translucent 4 by 4 grid, then exits, the
     * blinking hero, live monsters and enabled NPCs as 2-pixel dots. Positions scale by 35 over
     * the map's pixel size: x 320 on a 640-pixel map gives 17, drawn at 20.
     */
    private void drawMinimap(Painter g, int x, int y, int width, int height) {
        if (showMinimap && !menuShowing) {
            if (minimapTile == null) {
                minimapTile = createTile(10, 10, 0, 102);
            }
            if (minimapFrame == null) {
                minimapFrame = MainMenu.loadMenuSprite((short) 63);
            }
            minimapFrame.draw(g, 120, 160, null);
            short[] clip = {3, 3, 35, 35};
            for (int row = 0; row < 4; row++) {
                for (int col = 0; col < 4; col++) {
                    Painter.drawImageClipped(g, minimapTile, 3 + col * 10, 3 + row * 10, 0, 0, 10, 10, 0, clip);
                }
            }
            for (int i = 0; i < exitCells.size(); i++) {
                int[] cell = (int[]) exitCells.elementAt(i);
                Painter.fillRectColor(g, cell[0] * 35 / TileMap.mapWidth + 3, cell[1] * 35 / TileMap.mapHeight + 3, 2, 2,
                        255);
            }
            int heroX = (hero.getPosX() >> 8) * 35 / (TileMap.tileHeight * TileMap.mapWidth);
            int heroY = (hero.getPosY() >> 8) * 35 / (TileMap.tileHeight * TileMap.mapHeight);
            if (arrowTimer % 10 != 0) {
                Painter.fillRectColor(g, heroX + 3, heroY + 3, 2, 2, 65280);
            }
            arrowTimer++;
            for (int i = 0; i < enemies.size(); i++) {
                Monster monster = (Monster) enemies.elementAt(i);
                if (monster.visible && monster.isEnabled() && monster.state != 7) {
                    Painter.fillRectColor(g, (monster.getPosX() >> 8) * 35 / (TileMap.tileHeight * TileMap.mapWidth) + 3,
                            (monster.getPosY() >> 8) * 35 / (TileMap.tileHeight * TileMap.mapHeight) + 3, 2, 2, 16711680);
                }
            }
            for (int i = 0; i < npcs.size(); i++) {
                Sprite sprite = (Angel) npcs.elementAt(i);
                if (sprite.isEnabled()) {
                    Painter.fillRectColor(g, (sprite.getPosX() >> 8) * 35 / (TileMap.tileHeight * TileMap.mapWidth) + 3,
                            (sprite.getPosY() >> 8) * 35 / (TileMap.tileHeight * TileMap.mapHeight) + 3, 2, 2, 15658530);
                }
            }
            return;
        }
    }

    /**
     * Adds a portal trap at the tile's center to gameObjects and traps so it is updated and drawn;
     * returns true in every case.
     */
    public static boolean addPortal(int tileX, int tileY) {
        Sprite portal = new Trap(GameScreen.subScreen.sceneFile, (short) 108);
        portal.applyAnim(0);
        portal.setFrame(0);
        portal.setEnabled(true);
        portal.setPosition(tileX * TileMap.tileHeight + TileMap.tileHeight / 2 << 8,
                tileY * TileMap.tileHeight + TileMap.tileHeight / 2 << 8);
        gameObjects.addElement(portal);
        traps.addElement(portal);
        return true;
    }

    public static void showRewards(String[] lines) {
        rewardPopupActive = true;
        rewardLines = lines;
    }

    /**
     * Opens the quest completion panel at its first page.
     */
    public static void completeQuest(int id) {
        questId = id;
        questPanelOpen = true;
        questStep = 0;
    }

    private void drawQuestPanel(Painter g) {
        if (panelSprite == null) {
            panelSprite = new Sprite(MainMenu.menuBundle, (short) 53);
        }
        panelSprite.draw(g, GameScreen.centerX, GameScreen.centerY, null);
        switch (questStep) {
            case 0:
                {
                    DataRecord record = GameScreen.subScreen.sceneData.getRecord(13, questId);
                    TextRenderer.drawString(g, "\u5b8c\u6210\u4efb\u52a1", GameScreen.centerX, 135, -1, 17);
                    TextRenderer.drawString(g, record.getText(1), GameScreen.centerX, 153, -1, 17);
                    return;
                }
            case 1:
                TextRenderer.drawString(g, "\u83b7\u5f97\u5956\u52b1", GameScreen.centerX, 135, -1, 17);
                for (int i = 0; i < rewardTexts.length; i++) {
                    TextRenderer.drawString(g, rewardTexts[i], GameScreen.centerX, 153 + i * 18, -1, 17);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Wraps text on '|' to 112 pixels for drawText; update closes the panel on key 4.
     */
    public static void showText(String text) {
        textPanelActive = true;
        textPanelLines = TextRenderer.wrapText(text, '|', 112);
    }

    /**
     * A single line gets a box sized to its characters, moved 9 pixels down and centered; longer
     * text uses a 112-pixel box with left-aligned lines, 18 pixels per line.
     */
    private static void drawText(Painter g) {
        int left = GameScreen.screenWidth / 2 - 55;
        int top = GameScreen.screenHeight / 2 - 18;
        int width = 112;
        int boxX = left;
        if (textPanelLines.length < 2) {
            top += 9;
            width = textPanelLines[0].length() * CHAR_WIDTH;
            boxX = GameScreen.screenWidth / 2 - width / 2;
        }
        GameScreen.drawFrame(g, boxX, top, width, textPanelLines.length * 18);
        for (int i = 0; i < textPanelLines.length; i++) {
            if (textPanelLines.length < 2) {
                TextRenderer.drawString(g, textPanelLines[i], GameScreen.screenWidth / 2, top + i * 18, -1, 17);
            } else {
                TextRenderer.drawString(g, textPanelLines[i], left, top + i * 18, -1, 0);
            }
        }
    }

    /**
     * Opens a dialog for a speaker numbered from 1, which selects the frame animation and
     * portrait. In town the preloaded portraitSprites entry is used; elsewhere the portrait is
     * looked up through table 14 and built, or left null when out of range. Speaker 1 sits on the
     * left, all others on the right.
     */
    public static void showDialog(int speaker, String title, String text) {
        if (trackedId == speaker) {
            trackedId = -1;
        }
        pageIndex = 0;
        dialogActive = true;
        MainMidlet.gameTask.consumeKey(4);
        if (dialogFrame == null) {
            dialogFrame = new Sprite(MainMenu.menuBundle, (short) 49);
            dialogFrame.applyAnim(speaker - 1);
        } else {
            dialogFrame.applyAnim(speaker - 1);
        }
        if (GameScreen.defaultParam == 0) {
            dialogPortrait = GameScreen.subScreen.portraitSprites[speaker - 1];
        } else {
            int recordId = GameTables.findPortraitRow(speaker);
            DataRecord record = GameScreen.subScreen.sceneData.getRecord(14, recordId);
            int portrait = record.getInt(1);
            if (portrait < portraitIds.length && portrait >= 0) {
                short spriteId = portraitIds[portrait];
                dialogPortrait = new Sprite(MainMenu.menuBundle, spriteId);
                dialogPortrait.setFrame(0);
                dialogPortrait.applyAnim(0);
            } else {
                dialogPortrait = null;
            }
        }
        if (MainMenu.menuBundle == null) {
            MainMenu.menuBundle = new GameContext("menu.bin", false);
        }
        dialogBox = releaseSprite(dialogBox);
        dialogBox = new Sprite(MainMenu.menuBundle, (short) 34);
        dialogBox.setFrame(0);
        dialogBox.applyAnim(0);
        dialogText = TextRenderer.wrapText(text, '|', lineWrapWidth);
        portraitSide = 1;
        if (speaker == 1) {
            portraitSide = 0;
        }
    }

    /**
     * Portrait 0 is loaded without a flag check; portrait i from 1 to 9 only when unlockFlags[i -
     * 1] is set. Each loaded slot frees its previous sprite before being replaced.
     */
    private void loadPortraits() {
        for (int i = 0; i < portraitSprites.length; i++) {
            if (i <= 0 || unlockFlags[i - 1] != 0) {
                int recordId = GameTables.findPortraitRow(i + 1);
                DataRecord record = GameScreen.subScreen.sceneData.getRecord(14, recordId);
                int portrait = record.getInt(1);
                if (portrait < portraitIds.length) {
                    short spriteId = portraitIds[portrait];
                    releaseSprite(portraitSprites[i]);
                    portraitSprites[i] = new Sprite(MainMenu.menuBundle, spriteId);
                    portraitSprites[i].setFrame(0);
                    portraitSprites[i].applyAnim(0);
                }
            }
        }
    }

    /**
     * Opens one of two story prompts and records which action update runs on key 6; other values
     * only store confirmAction.
     */
    public static void askConfirm(int action) {
        confirmAction = action;
        switch (action) {
            case 0:
                showConfirm("\u662f\u5426\u89c2\u770b\u5267\u60c5\uff1f");
                promptActive = true;
                return;
            case 1:
                showConfirm("\u662f\u5426\u5f00\u542f\u6559\u7a0b\uff1f");
                promptActive = true;
                break;
            default:
                break;
        }
    }

    /**
     * Only in town: NPC objectId 2 reads unlockFlags[0], 3 reads [1] and so on; ids beyond the
     * array are left alone.
     */
    public final void applyUnlocks() {
        if (GameScreen.defaultParam == 0) {
            for (int i = 0; i < npcs.size(); i++) {
                Sprite sprite = (Angel) npcs.elementAt(i);
                if (sprite.objectId - 2 < unlockFlags.length) {
                    sprite.setEnabled(unlockFlags[sprite.objectId - 2] == 1);
                }
            }
        }
    }

    /**
     * Handles script commands; argument order differs per command. 33 and 34 read and write the
     * story variables, 27 tests whether the hero stands on a tile, and 31 and 35 to 39 make the
     * script wait; unknown commands do nothing.
     */
    public final void execute(ExecContext call, int command) {
        switch (command) {
            case 15:
                hudHidden = call.intArg(0) == 0;
                return;
            case 17:
                {
                    int value = call.intArg(0);
                    boolean enabled = false;
                    if (value == 1) {
                        enabled = true;
                    }
                    for (int i = 0; i < enemies.size(); i++) {
                        ((Monster) enemies.elementAt(i)).setEnabled(enabled);
                    }
                    return;
                }
            // Arguments come as row then column.
            case 19:
                {
                    int tileY = call.intArg(0);
                    int tileX = call.intArg(1);
                    addPortal(tileX, tileY);
                    break;
                }
            // The first argument is ignored; then facing, pixel position and target map, with -1
            // meaning map 0 at tile (15, 38).
            case 26:
                {
                    call.intArg(0);
                    int dir = call.intArg(1);
                    int x = call.intArg(2);
                    int y = call.intArg(3);
                    spawnMapId = call.intArg(4);
                    spawnX = x;
                    spawnY = y;
                    spawnDir = dir;
                    Hero.prevDirection = (byte) dir;
                    if (spawnMapId == -1) {
                        spawnMapId = 0;
                        spawnX = 15 * TileMap.tileWidth;
                        spawnY = 38 * TileMap.tileWidth;
                        spawnDir = 0;
                        Hero.prevDirection = 0;
                    }
                    GameScreen.instance.changeScene(11);
                    return;
                }
            case 27:
                if (TileMap.tileAt(hero.getPosX(), hero.getPosY()) == call.intArg(0)) {
                    call.setResult(1);
                    return;
                }
                call.setResult(0);
                return;
            case 28:
                call.setResult(GameScreen.defaultParam);
                return;
            case 29:
                call.setResult(GameScreen.lastMap);
                return;
            case 30:
                {
                    String label = call.stringArg(0);
                    scriptRunner.gotoLabel(label);
                    return;
                }
            case 31:
                call.waitFrames(call.intArg(0));
                return;
            case 32:
                {
                    int id = call.intArg(0);
                    setEnabledById(id, call.intArg(1) != 0);
                    return;
                }
            case 33:
                if (call.intArg(0) == 1) {
                    call.setResult(eventArgA);
                    return;
                }
                if (call.intArg(0) == 3) {
                    call.setResult(flagCounter);
                    return;
                }
                call.setResult(currentStage);
                return;
            case 34:
                {
                    int value = call.intArg(0);
                    switch (call.intArg(1)) {
                        case 1:
                            eventArgA = value;
                            return;
                        case 2:
                            currentStage = value;
                            return;
                        case 3:
                            flagCounter = value;
                            break;
                        default:
                            break;
                    }
                    return;
                }
            // Same camera jump as dialog opcode 35, with the row given first, followed by a
            // 20-frame wait.
            case 35:
                {
                    int tileY = call.intArg(0);
                    int tileX = call.intArg(1);
                    int halfWidth = GameScreen.screenWidth / 2;
                    int halfHeight = GameScreen.screenHeight / 2;
                    scrollTargetX = tileX * TileMap.tileHeight - halfWidth;
                    if (tileX < 0) {
                        scrollTargetX = tileX * TileMap.tileHeight / 2 - halfWidth;
                    }
                    if (scrollTargetX < 0) {
                        scrollTargetX = TileMap.tileHeight / 2;
                    }
                    if (scrollTargetX > TileMap.mapWidth * TileMap.tileHeight - GameScreen.screenWidth) {
                        scrollTargetX = TileMap.mapWidth * TileMap.tileHeight - GameScreen.screenWidth;
                    }
                    scrollTargetY = tileY * TileMap.tileHeight - halfHeight;
                    if (tileY < 0) {
                        scrollTargetY = tileY * TileMap.tileHeight / 2 - halfHeight;
                    }
                    if (scrollTargetY < 0) {
                        scrollTargetY = TileMap.tileHeight / 2;
                    }
                    if (scrollTargetY > TileMap.mapHeight * TileMap.tileHeight - GameScreen.screenHeight) {
                        scrollTargetY = TileMap.mapHeight * TileMap.tileHeight - GameScreen.screenHeight;
                    }
                    TileMap.setPosition(scrollTargetX, scrollTargetY);
                    followCamera = false;
                    call.waitFrames(20);
                    return;
                }
            case 36:
                {
                    int speed = call.intArg(0);
                    int tileY = call.intArg(1);
                    scrollCamera(call.intArg(2), tileY, speed);
                    followCamera = false;
                    call.waitFrames(1);
                    return;
                }
            // Starts a map shake from four arguments and waits 50 frames.
            case 37:
                {
                    int first = call.intArg(0);
                    int second = call.intArg(1);
                    TileMap.startShake(call.intArg(2), call.intArg(3), first, second);
                    call.waitFrames(50);
                    return;
                }
            case 38:
                {
                    String text = call.stringArg(0);
                    String title = call.stringArg(1);
                    call.intArg(2);
                    showDialog(call.intArg(3), title, text);
                    call.waitFrames(1);
                    return;
                }
            case 39:
                {
                    int extra = call.intArg(0);
                    int duration = call.intArg(1);
                    showMessage(call.stringArg(2), duration, extra);
                    call.waitFrames(1);
                    return;
                }
            case 40:
                if (call.intArg(0) == 0) {
                    Hero.inputEnabled = false;
                    return;
                }
                Hero.inputEnabled = true;
                hero.changeState((byte) 0, hero.getDirection());
                return;
            case 48:
                return;
            case 72:
                {
                    String text = call.stringArg(0);
                    System.out.println(text);
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Stops scripts and defers a scene change to the start of the next update.
     */
    public static void requestState(byte code) {
        pendingActionCode = code;
        scriptsStopped = true;
        actionPending = true;
    }

    /**
     * Does nothing if the registration record exists. A successful purchase writes it; otherwise
     * scene 3 is requested, and update then releases the game and plays the main music.
     */
    public static void buyFullGame() {
        if (isRegistered()) {
            return;
        }
        int[] options = {0, 0, 0, -1, 0, -1};
        BillingSession session = new BillingSession(MainMidlet.instance);
        session.setAutoConfirm(true);
        session.options.put(0, options);
        if (GameScreen.engine.purchase(4, 1, 1, 0,
                "\u8bfa\u4e9a\u88ab\u6253\u5165\u51e1\u95f4\u540e\u6240\u7ecf\u5386\u7684\u60ca\u5fc3\u52a8\u9b44\uff0c\u5929\u754c\u4e0e\u4eba\u95f4\u7684\u547d\u8fd0\uff0c\u8fd8\u6709\u90a3\u547d\u4e2d\u6ce8\u5b9a\u7684\u771f\u7231\u2026\u2026\u5f00\u542f\u540e\u7eed\u5173\u5361\uff0c\u4ec5\u9700\u4fe1\u606f\u8d394\u5143\u3002")) {
            saveRegistration();
            return;
        }
        requestState((byte) 3);
    }

    /**
     * Writes the count, then each int[] as its length and values; readVector reads this back
     * through AnimData.readIntArray.
     */
    private static void writeVector(Vector vector, DataOutputStream out) throws IOException {
        out.writeInt(vector.size());
        for (int i = 0; i < vector.size(); i++) {
            int[] values = (int[]) vector.elementAt(i);
            out.writeInt(values.length);
            for (int k = 0; k < values.length; k++) {
                out.writeInt(values[k]);
            }
        }
    }

    private static Vector readVector(DataInputStream in) throws IOException {
        int count = in.readInt();
        Vector vector = new Vector();
        for (int i = 0; i < count; i++) {
            vector.addElement(AnimData.readIntArray(null, in));
        }
        return vector;
    }

    /**
     * Returns {level, year, month, day, hour, minute, hard mode} for a save slot, all zero when
     * the slot is empty; it reads only the head that saveGame writes first.
     */
    public static int[] readSaveInfo(int slot) {
        int[] info = new int[7];
        byte[] data = readRecord("saveData" + slot);
        if (data == null) {
            return info;
        }
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(stream);
            for (int i = 0; i < info.length - 1; i++) {
                info[i] = in.readShort();
            }
            if (AnimData.readBoolean(in)) {
                info[6] = 1;
            }
            in.close();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Serializes progress in a fixed order that stage 98 of loadStep reads back field by field, so
     * adding, removing or reordering a field here needs the same change there. Calendar fields 1,
     * 2, 5, 11, 12 and 13 are year, zero-based month (hence +1), day, hour, minute and second; the
     * second is only printed. Returns false if writing fails.
     */
    public static boolean saveGame(int slot) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        byte[] data;
        try {
            out.writeShort(Hero.level);
            Calendar calendar = Calendar.getInstance();
            short year = (short) calendar.get(1);
            short month = (short) (calendar.get(2) + 1);
            short day = (short) calendar.get(5);
            short hour = (short) calendar.get(11);
            short minute = (short) calendar.get(12);
            short second = (short) calendar.get(13);
            System.out.println("\u65f6\u95f4\uff1a" + year + "-" + month + "-" + day + "-" + hour + "-" + minute + "-"
                    + second);
            out.writeShort(year);
            out.writeShort(month);
            out.writeShort(day);
            out.writeShort(hour);
            out.writeShort(minute);
            AnimData.writeBoolean(hardMode, out);
            AnimData.writeBoolean(keyFound, out);
            writeVector(Hero.skillSlots, out);
            writeVector(Hero.inventoryList, out);
            out.writeInt(Hero.souls);
            out.writeInt(Hero.expCurrent);
            out.writeInt(Hero.expToNextLevel);
            out.writeShort(Hero.hpCurrent);
            out.writeShort(Hero.mpCurrent);
            out.writeShort(Hero.baseAttack);
            out.writeShort(Hero.baseDefense);
            out.writeShort(Hero.baseCrit);
            out.writeShort(Hero.hpBase);
            out.writeShort(Hero.mpBase);
            writeVector(Hero.extraWalkList, out);
            writeVector(Hero.pendingWalkList, out);
            out.writeInt(Hero.hpPotionCount);
            AnimData.writeByteArray(Hero.equipSlots, out);
            out.writeInt(killCount);
            out.writeInt(potionsUsed);
            out.writeInt(money);
            writeVector(savedChests, out);
            out.writeInt(eventArgA);
            out.writeInt(currentStage);
            AnimData.writeByteArray(portalActive, out);
            AnimData.writeByteArray(regionOpen, out);
            AnimData.writeBoolean(exitsEnabled, out);
            out.writeInt(hpBonus);
            AnimData.writeByteArray(MainMenu.achieveUnlocked, out);
            AnimData.writeShortArray(MainMenu.specialItemIds, out);
            AnimData.writeShortArray(MainMenu.quickSlots, out);
            AnimData.writeByteArray(MainMenu.autoUsePercents, out);
            out.writeShort(MainMenu.freeQuestCount);
            out.writeShort(MainMenu.keyQuestCount);
            AnimData.writeByteArray(GameScreen.subScreen.flagBytes, out);
            out.writeInt(flagCounter);
            AnimData.writeBoolean(MainMenu.fullVersion, out);
            AnimData.writeByteArray(GameScreen.subScreen.unlockFlags, out);
            data = stream.toByteArray();
            out.close();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (data != null) {
            writeRecord("saveData" + slot, data);
            return true;
        }
        return false;
    }

    /**
     * Only starts a load if the slot's store exists; the data is read during stage 98 of the new
     * map 0 scene.
     */
    public static void loadGame(int slot) {
        saveSlot = slot;
        if (hasRecord("saveData" + slot)) {
            loadPending = true;
            spawnMapId = 0;
            GameScreen.instance.changeScene(11);
        }
    }

    /**
     * Stores the three purchase flags in their own record, read back by loadSmsData after a save
     * is restored.
     */
    public static boolean saveSmsData() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        byte[] data;
        try {
            AnimData.writeBoolean(MainMenu.boughtOne, out);
            AnimData.writeBoolean(MainMenu.boughtTwo, out);
            AnimData.writeBoolean(MainMenu.boughtThree, out);
            data = stream.toByteArray();
            out.close();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (data != null) {
            writeRecord("smsData", data);
            return true;
        }
        return false;
    }

    public static void loadSmsData() {
        byte[] data = readRecord("smsData");
        if (data == null) {
            return;
        }
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(stream);
            MainMenu.boughtOne = AnimData.readBoolean(in);
            MainMenu.boughtTwo = AnimData.readBoolean(in);
            MainMenu.boughtThree = AnimData.readBoolean(in);
            in.close();
            stream.close();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * The registration record holds a single true value; isRegistered treats a missing or
     * unreadable record as false.
     */
    private static boolean saveRegistration() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        byte[] data;
        try {
            AnimData.writeBoolean(true, out);
            data = stream.toByteArray();
            out.close();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (data != null) {
            writeRecord("regData", data);
            return true;
        }
        return false;
    }

    private static boolean isRegistered() {
        byte[] data = readRecord("regData");
        if (data == null) {
            return false;
        }
        boolean registered = false;
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(stream);
            registered = AnimData.readBoolean(in);
            in.close();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return registered;
    }

    /**
     * Writes {true, 1 if hard mode else 0}; loadPassData returns that byte, or -1 when there is no
     * record or reading fails.
     */
    public static void savePassData() {
        byte[] data = null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        try {
            AnimData.writeBoolean(true, out);
            int cleared = 0;
            if (hardMode) {
                cleared = 1;
            }
            out.writeByte(cleared);
            data = stream.toByteArray();
            out.close();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (data != null) {
            writeRecord("passData", data);
        }
    }

    public static byte loadPassData() {
        byte[] data = readRecord("passData");
        if (data == null) {
            return -1;
        }
        byte cleared = -1;
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(stream);
            AnimData.readBoolean(in);
            cleared = in.readByte();
            in.close();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cleared;
    }

    /**
     * Each store holds one record with id 1; any failure, including a missing store, returns null.
     */
    public static final byte[] readRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            return record;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null or empty data is ignored. A new store gets the data as its first record, id 1, and an
     * existing one has record 1 overwritten; failures are only printed.
     */
    public static final void writeRecord(String name, byte[] data) {
        if (data != null && data.length != 0) {
            try {
                boolean exists = hasRecord(name);
                RecordStore store = RecordStore.openRecordStore(name, true);
                if (!exists) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
                store.closeRecordStore();
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * True only when the store opens and has at least one record; any exception counts as none.
     */
    public static final boolean hasRecord(String name) {
        int count = 0;
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            count = store.getNumRecords();
            store.closeRecordStore();
        } catch (Exception e) {}
        if (count == 0) {
            return false;
        }
        return true;
    }
}
