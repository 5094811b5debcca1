/*
 * Runs every menu screen shown outside normal play. These are the title menu and its settings,
 * difficulty, help, about, save-slot and recommendation pages, an intro map sequence, region
 * travel, and the pause menus kept in the byte state: the six-tab bag, the portal list, three
 * shops, the quest board and the purchase list. Most screens pair an init or enterState step that
 * loads sprites from the shared menu bundle, a key handler that reads GameScreen's fired key and
 * then resets keys, and a paint method. setState tears down the old state before building the new
 * one, because the screens reuse the same sprite fields. Game data lives in statics of Hero,
 * GameController and ShopManager, which the handlers change directly. In grids, keys 0 and 2 move
 * by a row and 1 and 3 by one cell; 4 and 5 mostly confirm and 6 goes back.
 */
package game.core;

import app.anim.GameContext;
import app.anim.Sprite;
import app.data.DataRecord;
import app.gamecenter.GameCenterScreen;
import app.gfx.Device;
import app.gfx.GameEngine;
import app.gfx.GameView;
import app.gfx.Image2;
import app.gfx.Painter;
import app.gfx.SoundPlayer;
import app.gfx.TextRenderer;
import game.ai.Angel;
import game.ai.Hero;
import game.ai.UnitAi;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenu implements GameText, Callback {

    /**
     * Built lazily by getPanel; the purchase-list branch of handleNavigation builds it inline with
     * the same three steps, so the two setups must stay alike.
     */
    private GameCenterScreen panel = null;

    /**
     * Shared by every sprite that loadMenuSprite creates. It is opened from menu.bin on first use
     * and never reset in this class, so it outlives individual screens.
     */
    public static GameContext menuBundle = null;

    /**
     * Picks the branch taken by handleNavigation, paintMenu and enterState: 4 bag, 10 portal list,
     * 12, 13 and 14 shops, 16 quest board, 19 purchase list. Any other value, such as the 5
     * written when a menu closes, has no branch, so nothing is loaded, handled or drawn for it
     * here.
     */
    private byte state = 0;

    /**
     * Full-screen background. Each screen loads a different sprite id into this one field, so a
     * screen must release it before the next one loads its own.
     */
    public Sprite backdrop = null;

    private Sprite bgLayer = null;

    private Sprite iconSet = null;

    private Sprite cursorSprite = null;

    private Sprite titleSprite = null;

    private Sprite soundIcon = null;

    private Sprite frameSprite = null;

    private Sprite itemIcon = null;

    private Sprite scrollBar = null;

    private Sprite arrowSprite = null;

    private Sprite extraSprite = null;

    private Sprite questTypeIcon = null;

    private Sprite questDoneMark = null;

    private Sprite skillIcon = null;

    private Sprite extraSpriteX = null;

    private Sprite entryLabel = null;

    private Sprite achieveIcon = null;

    private Sprite lockIcon = null;

    private Sprite panelSprite = null;

    private Sprite recommendButton = null;

    /**
     * 36-pixel tile from GameController.createTile, built only while null and then reused.
     * Whichever path builds it first picks its last argument: 187 in the bag and background
     * painters, 119 for the enchant banner. The choice holds until releaseAll or loadStep(50)
     * drops the tile.
     */
    private Image2 overlayTile = null;

    /**
     * One image per recommendList entry, loaded as recommend0 to recommend2 by initRecommend and
     * dropped by releaseRecommend.
     */
    private Image2[] recommendImages = new Image2[3];

    /**
     * Tile strip for the current intro map phase; updateMapScene replaces it each time mapPhase
     * advances.
     */
    private Image mapImage = null;

    /**
     * Intro map phase 0 to 3. phaseTimer counts updates inside the phase, and each phase lasts 50
     * updates.
     */
    private int mapPhase = 0;

    private int phaseTimer = 0;

    /**
     * Bag tab 0 to 5: worn gear, skill levels, inventory, accepted quests, achievements and the
     * system list, as handleBagKey treats them. paintMenu and the tab keys also use it as the
     * backdrop animation index.
     */
    public int selectedTab = 0;

    /**
     * Portal cursor 0 to 5, wrapping in both directions.
     */
    private int portalIndex = 0;

    /**
     * Progress of the bag's door animation. paintMenu adds 10 per frame and ends at 130, so the
     * animation runs 13 frames.
     */
    private int slideOffset = 0;

    /**
     * True from entering state 4 until the door animation ends and loadBagSprites has run;
     * handleNavigation ignores bag keys meanwhile.
     */
    public boolean loading = false;

    /**
     * False while the cursor sits on a tab bar or a screen's top level, true once the player has
     * stepped into the content. Nearly every key changes meaning with it.
     */
    public boolean hasSelection = false;

    /**
     * True while the action popup listed in subMenuIds is open; subIndex is its cursor.
     */
    private boolean inSubMenu = false;

    /**
     * Set when the upgrade-cost confirm is raised, so the next confirm in the items tab runs the
     * upgrade instead of only closing the dialog.
     */
    private boolean upgradeConfirm = false;

    /**
     * Cursor shared by every screen and reset by each init or enter step. In the items tab, -1
     * means the cursor is on the top row of slots, tracked by topSlot.
     */
    public int selectedIndex = -1;

    /**
     * Inventory index saved before executeAction and held as the enchant target; after an enchant
     * it is used to put the cursor back on the target.
     */
    private int pendingIndex = 0;

    /**
     * Top-row slot of the items tab while selectedIndex is -1: 0 and 1 are the special item slots,
     * 2 and 3 the quick potion slots, -1 none.
     */
    public int topSlot = -1;

    public static boolean newGame = false;

    /**
     * Geometry of the info panel: text scrolls within viewHeight pixels, lines are 18 apart, and
     * scrollOffset is 0 or negative, lifting the text upward.
     */
    private int viewHeight = 200;

    private int lineHeight = 18;

    private int scrollOffset = 0;

    /**
     * Wrapped lines of the current tooltip or info text. Source strings use '|' as the separator
     * passed to TextRenderer.wrapText.
     */
    private String[] lines = null;

    /**
     * Unwrapped tooltip text, drawn as rich text by the equipment panel and paintDetailText.
     */
    private String detailText = null;

    /**
     * Wrapped quest text for the quest tab and board, drawn through drawScrollText.
     */
    private String[] detailLines = null;

    /**
     * Wrap width for top-slot and inventory tooltips.
     */
    private int wrapWidth = 196;

    /**
     * Three target strings for the recommendation page. An entry counts only if it is not the
     * literal text "null" and has more than four characters. Entries must be non-null, since
     * initRecommend calls equals on each.
     */
    public static String[] recommendList = new String[3];

    /**
     * Action ids of the open popup. Each id indexes labels, and executeAction and runTradeAction
     * switch on subMenuIds[subIndex].
     */
    private int[] subMenuIds = null;

    /**
     * Popup captions indexed by action id 0 to 14; the order must match the ids set in
     * openItemMenu, openTradeMenu, openQuickMenu and the skill upgrade popup.
     */
    private String[] labels = {
            "\u88c5\u5907", "\u88c5\u5907", "\u9644\u9b42", "\u4f7f\u7528", "\u5347\u7ea7", "\u5378\u4e0b",
            "\u53d6\u6d88", "\u5347\u7ea7", "\u8d2d\u4e70", "\u51fa\u552e", "\u88c5\u5907", "\u88c5\u5907",
            "\u5347\u7ea7", "\u5feb\u6377", "\u8bbe\u7f6e"
    };

    public int subIndex = 0;

    /**
     * Set by the enchant action. The next confirm then treats the cell under the cursor as the
     * seal to apply to the item at pendingIndex.
     */
    private boolean enchantPending = false;

    private Sprite shopTabs = null;

    private Sprite compareArrow = null;

    private Sprite shopFrame = null;

    private Sprite quantityBox = null;

    private Sprite leftArrow = null;

    private Sprite rightArrow = null;

    /**
     * True while a shop shows the player's own inventory for selling instead of the shop's stock.
     */
    private boolean inSellView = false;

    /**
     * Stage of the trade popup: 0 choosing an action, 1 picking a quantity, 2 waiting on the price
     * confirm.
     */
    private byte tradeStep = 0;

    /**
     * Amount being bought or sold; the auto-use dialog reuses it for a percentage from 0 to 90.
     */
    private int quantity = 1;

    /**
     * Quest ids offered in the chosen board region, from GameTables.findAvailableQuests. It may be
     * null, which both the board handler and paintTaskList check.
     */
    private int[] boardQuests = null;

    /**
     * When false, the bag cannot be closed and popups in the items tab can be neither moved nor
     * closed.
     */
    public boolean inputEnabled = true;

    /**
     * When false, every equip and unequip action in executeAction is refused with a message.
     */
    public static boolean fullVersion = false;

    /**
     * showHelp and showOptions send system-tab keys and painting to the help panel or the settings
     * page.
     */
    private boolean showHelp = false;

    private boolean showOptions = false;

    /**
     * Achievement captions. This array, achievementConditions, achievementRewards, achieveUnlocked
     * and achievePoints are parallel tables of 15 entries indexed by achievement number.
     */
    public static String[] achievementNames = {
            "\u65a9\u9b54\u5929\u4f7f", "\u70bc\u72f1\u5929\u4f7f", "\u4e07\u9b42\u5929\u4f7f", "\u8d22\u8fd0\u4ea8\u901a",
            "\u5bcc\u7532\u5929\u4e0b", "\u68a6\u9192\u65f6\u5206", "\u6574\u88c5\u4e0a\u9635", "\u5815\u5929\u4f7f",
            "\u590d\u4ec7\u5929\u795e", "\u5929\u754c\u4f4f\u6c11", "\u836f\u7f50\u5b50", "\u5929\u4f7f\u4e4b\u7ffc",
            "\u6280\u80fd\u5927\u5e08", "\u95f2\u5ead\u4fe1\u6b65", "\u5b5c\u5b5c\u4e0d\u5026"
    };

    private static String[] achievementConditions = {
            "\u6740\u6b7b100\u4e2a\u6076\u9b54", "\u6740\u6b7b1000\u4e2a\u6076\u9b54",
            "\u6740\u6b7b10000\u4e2a\u6076\u9b54", "\u5b58\u6b3e10w\u91d1",
            "\u5b58\u6b3e100w\u91d1", "\u6559\u5b66\u6a21\u5f0f\u7ed3\u675f",
            "\u7a7f\u4e0a\u56db\u79cd\u88c5\u5907", "\u666e\u901a\u96be\u5ea6\u901a\u5173",
            "\u56f0\u96be\u96be\u5ea6\u901a\u5173", "\u5929\u754c\u56de\u5eca\u5f00\u542f",
            "\u559d\u836f\u8d85\u8fc71000\u6b21", "\u5f00\u542f\u5929\u4f7f\u4e4b\u7ffc\u6280\u80fd",
            "\u6240\u6709\u6280\u80fd\u5347\u6ee1",
            "\u5b8c\u6210\u6240\u6709\u81ea\u7531\u4efb\u52a1\uff08\u9ec4\u8272\u5377\u8f74\uff09",
            "\u5173\u952e\u4efb\u52a1\uff08\u84dd\u8272\u5377\u8f74\uff09\u6267\u884c\u8d85\u8fc7100\u6b21"
    };

    private static String[] achievementRewards = {
            "2000\u7ecf\u9a8c\u503c", "\u9b42X10", "\u653b\u51fb\u529b\u63d0\u534710",
            "boss\u663e\u793a\u8840\u91cf\u6570\u5b57", "\u9b42\u5492X10", "300\u91d1",
            "500\u91d1", "\u9b42X2000", "\u9632\u5fa1\u529b\u63d0\u534710", "\u9b42\u5492X10",
            "\u559d\u836f\u6548\u679c+10%", "\u9b42X100", "\u9b42\u5492X200",
            "\u4efb\u52a1\u5956\u52b1\u7ecf\u9a8c\u589e\u52a010%",
            "\u4efb\u52a1\u5956\u52b1\u91d1\u989d\u589e\u52a010%"
    };

    /**
     * 1 marks an unlocked achievement and 0 a locked one; useConsumable reads entry 10 for its
     * healing bonus.
     */
    public static byte[] achieveUnlocked = new byte[15];

    public static short[] achievePoints = {
            5, 10, 15, 6, 12, 2, 5, 15, 25, 5, 10, 10, 15, 15, 15
    };

    /**
     * One-time purchase flags for the purchase list, saved through GameController.saveSmsData
     * after each successful buy.
     */
    public static boolean boughtOne = false;

    public static boolean boughtTwo = false;

    public static boolean boughtThree = false;

    /**
     * Quest counters shown on the achievements tab.
     */
    public static short freeQuestCount = 0;

    public static short keyQuestCount = 0;

    /**
     * Two quick potion slots stored as (item id, count) pairs: the first at indexes 0 and 1, the
     * second at 2 and 3. Id -1 means empty; updateQuickCounts recomputes the counts from the
     * inventory.
     */
    public static short[] quickSlots = {
            -1, -1, -1, -1
    };

    /**
     * Auto-use threshold in percent for each quick slot, edited in steps of 10 within 0 to 90.
     */
    public static byte[] autoUsePercents = {
            30, 30
    };

    /**
     * Item ids for the two special top-row slots, looked up in data table 10; -1 means empty.
     */
    public static short[] specialItemIds = {
            -1, -1
    };

    private String[] promoLines;

    /**
     * Positions in recommendList that hold usable entries, so paging and the image lookup only
     * visit valid entries.
     */
    private int[] recommendIndex;

    /**
     * Marquee x position shared by the recommendation page and the enchant banner. It starts at
     * the right screen edge and moves 5 pixels left per frame.
     */
    private int scrollX = GameScreen.screenWidth;

    /**
     * Entry-label animation for each of the seven title menu entries, indexed by selectedIndex.
     */
    private int[] entryAnims = {
            0, 1, 3, 5, 6, 7, 8
    };

    /**
     * Label animation to apply once the current arrow press animation finishes.
     */
    private int pendingEntryAnim = 0;

    private int clickCount = 0;

    private int helpPage = 0;

    /**
     * Highest selectable travel entry, computed by initTravel.
     */
    private int maxIndex = 0;

    private boolean overwriteConfirm = false;

    private String[] achieveLines = null;

    private boolean discardConfirm = false;

    /**
     * Line count returned by the last rich-text draw of the equipment tooltip. It sizes the
     * backing panel on the next frame and starts at 2.
     */
    private int detailRows = 2;

    /**
     * In the system tab, saveMode opens the slot list for saving and storyMode for loading;
     * initLoadSlots also sets storyMode for the title load page.
     */
    private boolean saveMode = false;

    private boolean storyMode = false;

    /**
     * Summary of three save slots: [0] level (0 means empty), [1] to [5] date and time fields, and
     * [6] equal to 1 for hard difficulty.
     */
    private int[][] saveSlots = null;

    /**
     * Quest tab view: 0 list, 1 details of the selected quest.
     */
    private int questState = 0;

    /**
     * Soul cost to raise skills 0 to 4, one row per skill and one column per current level 0 to 2.
     * Level 3 is the cap, so no fourth column exists.
     */
    private int[][] upgradeCosts = {
            {50, 600, 1200},
            {70, 1200, 2400},
            {120, 2500, 3000},
            {100, 1500, 3000},
            {70, 1200, 2400}
    };

    private String[] skillLines = null;

    /**
     * Record id in data table 0 for each skill index, used for the names of locked skills and for
     * the per-level data of skills 1, 3 and 4.
     */
    private int[] skillRecordIds = {0, 4, 0, 5, 6, 7, 0};

    /**
     * First visible grid row. savedScrollRow holds it while the enchant picker runs, so cancelling
     * or finishing returns to the same view.
     */
    private int scrollRow = 0;

    private int savedScrollRow = 0;

    /**
     * Grid layout written by the paint methods and read by the key handlers. A handler therefore
     * sees the values from the last frame drawn.
     */
    private int gridColumns = 0;

    private int visibleCells = 0;

    /**
     * True while the auto-use percent box is open for a quick slot.
     */
    private boolean inAutoUseDialog = false;

    /**
     * Cursor positions of the five regions on the quest board map.
     */
    private int[][] regionPositions = {
            {61, 52},
            {187, 71},
            {107, 132},
            {61, 210},
            {192, 188}
    };

    /**
     * Quest board page: 0 region map, 1 quest list, 2 quest detail.
     */
    private int boardPage = 0;

    private int boardRegion = 0;

    private int boardQuestIndex = 0;

    /**
     * First list row on screen. pageSize is the number of rows shown, set to 6 by the quest tab
     * painters and to 8 by paintTaskList.
     */
    private int listOffset = 0;

    private int pageSize = 6;

    /**
     * True while the not-enough-money dialog is open in a shop, so the next confirm only closes
     * it.
     */
    private boolean noMoneyShown = false;

    /**
     * Shared by paintDetailText and drawScrollText: scrollTimer counts frames and textOffset is
     * the pixel scroll of the current long text. The refresh methods zero both whenever the text
     * changes.
     */
    private static int scrollTimer = 0;

    private static int textOffset = 0;

    public static boolean soundOn = false;

    /**
     * State that loadStep(90) enters after battle resources return; -1 means go straight back to
     * play.
     */
    private byte pendingState = 0;

    /**
     * Returns the GameCenterScreen, creating it on the first call with key remapping enabled and
     * dialog style colours set.
     */
    public final GameCenterScreen getPanel() {
        if (panel == null) {
            int[] items = {0, 0, 0, -1, 0, -1};
            panel = new GameCenterScreen(MainMidlet.gameTask);
            panel.enableKeyRemap(true);
            panel.dialog.setStyleColors(0, items);
        }
        return panel;
    }

    /**
     * Brings back the battle resources and HUD that entering the bag state releases.
     */
    private static void restoreBattleRes() {
        GameScreen.subScreen.loadBattleRes();
        GameScreen.subScreen.loadHud();
    }

    /**
     * Leaves the old state before setting the new one. Because states share sprite fields,
     * entering first and leaving second would let releaseAll free the sprites just loaded.
     */
    public final void setState(byte newState) {
        enterState(state, false);
        state = newState;
        enterState(state, true);
    }

    /**
     * Loads or releases each state's sprites and resets its cursors. For states without a case,
     * only the key reset runs.
     */
    private void enterState(byte target, boolean entering) {
        // Runs on every transition, so the key that triggered the switch is not handled again by
        // the new screen.
        GameScreen.instance.resetKeys();
        switch (target) {
            case 4:
                if (entering) {
                    // The bag frees battle resources and the HUD on entry and restores them on
                    // exit. Only the door sprite is loaded here; the rest come from loadBagSprites
                    // once paintMenu ends the door animation.
                    GameScreen.subScreen.releaseBattleRes();
                    GameScreen.subScreen.releaseHud();
                    loading = true;
                    slideOffset = 0;
                    hasSelection = false;
                    GameScreen.subScreen.menuShowing = true;
                    selectedTab = 0;
                    scrollRow = 0;
                    lines = null;
                    detailText = null;
                    questState = 0;
                    selectedIndex = 0;
                    panelSprite = loadMenuSprite((short) 66);
                    return;
                }
                // Leaving releases every menu sprite before the battle resources are restored.
                releaseAll();
                restoreBattleRes();
                GameScreen.subScreen.menuShowing = false;
                return;
            case 10:
                // Reset on both entry and exit, so the portal list opens on its first row.
                portalIndex = 0;
                if (entering) {
                    GameScreen.subScreen.menuShowing = true;
                    backdrop = loadMenuSprite((short) 12);
                    iconSet = loadMenuSprite((short) 10);
                    cursorSprite = loadMenuSprite((short) 11);
                    return;
                }
                releaseAll();
                GameScreen.subScreen.menuShowing = false;
                return;
            case 12:
                if (entering) {
                    selectedIndex = 0;
                    inSellView = false;
                    hasSelection = false;
                    GameScreen.subScreen.menuShowing = true;
                    frameSprite = loadMenuSprite((short) 4);
                    shopTabs = loadMenuSprite((short) 27);
                    // The three shop states load the same sprites. They differ only in the tab
                    // animation and in which ShopManager list becomes shopItems: extraItems here,
                    // gearItems in state 13, potionItems in state 14.
                    shopTabs.applyAnim(1);
                    quantityBox = loadMenuSprite((short) 30);
                    shopFrame = loadMenuSprite((short) 29);
                    itemIcon = loadMenuSprite((short) 8);
                    compareArrow = loadMenuSprite((short) 28);
                    scrollBar = loadMenuSprite((short) 3);
                    ShopManager.shopItems = ShopManager.extraItems;
                    return;
                }
                releaseAll();
                GameScreen.subScreen.menuShowing = false;
                return;
            case 13:
                if (entering) {
                    scrollRow = 0;
                    selectedIndex = 0;
                    inSellView = false;
                    hasSelection = false;
                    GameScreen.subScreen.menuShowing = true;
                    frameSprite = loadMenuSprite((short) 4);
                    shopTabs = loadMenuSprite((short) 27);
                    shopTabs.applyAnim(2);
                    shopFrame = loadMenuSprite((short) 29);
                    quantityBox = loadMenuSprite((short) 30);
                    itemIcon = loadMenuSprite((short) 8);
                    scrollBar = loadMenuSprite((short) 3);
                    compareArrow = loadMenuSprite((short) 28);
                    ShopManager.shopItems = ShopManager.gearItems;
                    return;
                }
                releaseAll();
                GameScreen.subScreen.menuShowing = false;
                return;
            case 14:
                if (entering) {
                    selectedIndex = 0;
                    inSellView = false;
                    hasSelection = false;
                    // Only the potion shop starts quantity at 0; runTradeAction sets it to 1 for
                    // buying and for single-unit sells.
                    quantity = 0;
                    GameScreen.subScreen.menuShowing = true;
                    frameSprite = loadMenuSprite((short) 4);
                    shopTabs = loadMenuSprite((short) 27);
                    shopTabs.applyAnim(0);
                    scrollBar = loadMenuSprite((short) 3);
                    quantityBox = loadMenuSprite((short) 30);
                    shopFrame = loadMenuSprite((short) 29);
                    itemIcon = loadMenuSprite((short) 8);
                    compareArrow = loadMenuSprite((short) 28);
                    ShopManager.shopItems = ShopManager.potionItems;
                    return;
                }
                releaseAll();
                GameScreen.subScreen.menuShowing = false;
                return;
            case 16:
                if (entering) {
                    // The board opens on the region map with region 0 selected.
                    boardPage = 0;
                    boardRegion = 0;
                    backdrop = loadMenuSprite((short) 22);
                    cursorSprite = loadMenuSprite((short) 23);
                    iconSet = loadMenuSprite((short) 25);
                    questTypeIcon = loadMenuSprite((short) 5);
                    scrollBar = loadMenuSprite((short) 3);
                    lockIcon = loadMenuSprite((short) 57);
                    GameScreen.subScreen.menuShowing = true;
                    return;
                }
                releaseAll();
                GameScreen.subScreen.menuShowing = false;
                break;
            case 19:
                if (entering) {
                    GameScreen.subScreen.menuShowing = true;
                    selectedIndex = 0;
                    backdrop = loadMenuSprite((short) 61);
                    arrowSprite = loadMenuSprite((short) 11);
                    return;
                }
                // Leaving the purchase list releases only its own two sprites rather than calling
                // releaseAll.
                GameScreen.subScreen.menuShowing = false;
                backdrop = releaseSprite(backdrop);
                arrowSprite = releaseSprite(arrowSprite);
                return;
            default:
                break;
        }
    }

    /**
     * Paints the recommendation page: the chosen image, its wrapped promo lines, a scrolling
     * banner, a page counter and the soft keys. It needs initRecommend to have filled
     * recommendIndex, recommendImages and promoLines.
     */
    public final void paintRecommend(Painter painter) {
        // Clears the whole screen to colour 0 first, since the image does not cover it.
        Painter.fillRectColor(painter, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0);
        // Anchor 17 is Graphics.HCENTER | TOP, so the image hangs from y 50 centred on x 120. The
        // promo lines start at its left edge, 18 pixels apart.
        painter.getGraphics().drawImage(recommendImages[recommendIndex[selectedIndex]].getImage(), 120, 50, 17);
        for (int i = 0; i < promoLines.length; i++) {
            TextRenderer.drawString(painter, promoLines[i],
                    120 - recommendImages[recommendIndex[selectedIndex]].getWidth() / 2,
                    50 + recommendImages[recommendIndex[selectedIndex]].getHeight() + 10 + i * 18, -1, 0);
        }
        // The banner sits 20 pixels under the image, below all promo lines, and moves 5 pixels
        // left each frame.
        TextRenderer.drawString(painter, GameText.PROMO_TEXTS[3], scrollX,
                50 + recommendImages[recommendIndex[selectedIndex]].getHeight() + 20 + promoLines.length * 18, -1, 0);
        scrollX -= 5;
        // Wraps once the text is almost fully off the left edge. For example, a 20-character line
        // at 12 pixels per character resets to the right edge when scrollX reaches -220 or less.
        if (scrollX <= -GameText.PROMO_TEXTS[3].length() * GameText.CHAR_WIDTH + 20) {
            scrollX = GameScreen.screenWidth;
        }
        // Shows the position among the usable entries, for example "2/3", between left and right
        // arrows.
        TextRenderer.drawString(painter,
                "\u2190   " + (selectedIndex + 1) + "/" + recommendIndex.length + "    \u2192", 120,
                GameScreen.screenHeight - 36, -1, 17);
        TextRenderer.drawString(painter, "\u514d\u8d39\u4e0b\u8f7d", 0, GameScreen.screenHeight, 16711680, 36);
        TextRenderer.drawString(painter, "\u9000\u51fa", GameScreen.screenWidth, GameScreen.screenHeight, -1, 40);
        // The confirm dialog raised by handleRecommend is drawn over the page.
        if (GameController.confirmOpen) {
            GameController.drawConfirm(painter);
        }
    }

    /**
     * Builds the title menu. Both arrows come from sprite 16 at animation 1, the idle pose.
     * handleMain switches one to animation 0 for a press, and paintMainMenu sets it back to 1 when
     * the press ends.
     */
    public final void initMainMenu() {
        selectedIndex = 0;
        backdrop = loadMenuSprite((short) 14);
        arrowSprite = loadMenuSprite((short) 15);
        leftArrow = loadMenuSprite((short) 16);
        leftArrow.applyAnim(1);
        rightArrow = loadMenuSprite((short) 16);
        rightArrow.applyAnim(1);
        entryLabel = loadMenuSprite((short) 17);
        recommendButton = loadMenuSprite((short) 68);
    }

    /**
     * Releases the title-menu sprites and also clears storyMode.
     */
    public final void releaseSprites() {
        storyMode = false;
        soundIcon = releaseSprite(soundIcon);
        titleSprite = releaseSprite(titleSprite);
        backdrop = releaseSprite(backdrop);
        arrowSprite = releaseSprite(arrowSprite);
        leftArrow = releaseSprite(leftArrow);
        rightArrow = releaseSprite(rightArrow);
        entryLabel = releaseSprite(entryLabel);
        recommendButton = releaseSprite(recommendButton);
    }

    /**
     * Keeps only usable recommendList entries, loads the three images and wraps the first entry's
     * promo text to that image's width.
     */
    public final void initRecommend() {
        int count = 0;
        // Counts first, then fills, so recommendIndex has exact length. With {"null", a
        // six-character string, "abc"}, only index 1 passes and recommendIndex becomes {1}.
        for (int i = 0; i < recommendList.length; i++) {
            if (!recommendList[i].equals("null") && recommendList[i].length() > 4) {
                count++;
            }
        }
        recommendIndex = new int[count];
        int next = 0;
        for (int i = 0; i < recommendList.length; i++) {
            if (!recommendList[i].equals("null") && recommendList[i].length() > 4) {
                recommendIndex[next] = i;
                next++;
            }
        }
        selectedIndex = 0;
        scrollX = GameScreen.screenWidth;
        for (int i = 0; i < recommendImages.length; i++) {
            recommendImages[i] = Image2.load("recommend" + i);
        }
        // Needs at least one usable entry; with none, recommendIndex is empty and index 0 is out
        // of range here.
        promoLines = TextRenderer.wrapText(GameText.PROMO_TEXTS[recommendIndex[selectedIndex]], '|',
                recommendImages[recommendIndex[selectedIndex]].getWidth());
    }

    /**
     * Drops the images and the index list; recommendList itself is left as is.
     */
    public final void releaseRecommend() {
        for (int i = 0; i < recommendImages.length; i++) {
            recommendImages[i] = null;
        }
        recommendIndex = null;
    }

    /**
     * Same sprites as initDifficulty; only the backdrop animation is set to 1 here.
     */
    public final void initSettings() {
        selectedIndex = 0;
        backdrop = loadMenuSprite((short) 18);
        backdrop.applyAnim(1);
        titleSprite = loadMenuSprite((short) 35);
        soundIcon = loadMenuSprite((short) 19);
    }

    public final void initDifficulty() {
        selectedIndex = 0;
        backdrop = loadMenuSprite((short) 18);
        titleSprite = loadMenuSprite((short) 35);
        soundIcon = loadMenuSprite((short) 19);
    }

    public final void releaseMenuSprites() {
        backdrop = releaseSprite(backdrop);
        titleSprite = releaseSprite(titleSprite);
        soundIcon = releaseSprite(soundIcon);
    }

    /**
     * Key handler for the settings page, reached from both the title screen and the bag's system
     * tab.
     */
    public final void handleOptions(int key) {
        switch (key) {
            case 0:
            case 2:
                // Only two rows exist, sound and vibration, so up and down simply swap between
                // them.
                selectedIndex = (selectedIndex == 0) ? 1 : 0;
                break;
            case 4:
            case 5:
                if (selectedIndex == 0) {
                    // The assignment flips SoundPlayer.enabled and the if tests the new value:
                    // turning sound on resumes playback, turning it off stops it.
                    if (SoundPlayer.enabled = !SoundPlayer.enabled) {
                        SoundPlayer.resume();
                        break;
                    }
                    SoundPlayer.stop();
                    break;
                }
                if (selectedIndex == 1) {
                    Device.vibrateEnabled = !Device.vibrateEnabled;
                }
                break;
            case 6:
                // Scene 20 is the settings page opened from the title, so going back returns to
                // title entry 3. Otherwise the page was opened from the system tab, and that tab
                // is rebuilt.
                if (GameScreen.scene == 20) {
                    GameScreen.instance.changeScene(3);
                    selectedIndex = 3;
                    if (entryLabel != null) {
                        entryLabel.applyAnim(entryAnims[selectedIndex]);
                    }
                    break;
                }
                showOptions = false;
                // Index 2 is the options entry of the system list.
                selectedIndex = 2;
                backdrop = releaseSprite(backdrop);
                titleSprite = releaseSprite(titleSprite);
                soundIcon = releaseSprite(soundIcon);
                // Backdrop 0 at the current tab's animation and title sprite 20 are the system-tab
                // sprites that initSettings replaced.
                backdrop = loadMenuSprite((short) 0);
                backdrop.applyAnim(selectedTab);
                titleSprite = loadMenuSprite((short) 20);
                break;
            default:
                break;
        }
        GameScreen.instance.resetKeys();
    }

    /**
     * Key handler for the help and about panels, both drawn by paintInfoPanel.
     */
    public final void handleInfoPanel() {
        switch (GameScreen.instance.getFiredKey()) {
            case 0:
                // Scrolls back down 5 pixels per press and stops at 0, the unscrolled position.
                if (scrollOffset < 0) {
                    scrollOffset += 5;
                }
                if (scrollOffset > 0) {
                    scrollOffset = 0;
                }
                break;
            case 1:
                // Scene 8 shows a single about page, so paging is only allowed elsewhere; help
                // pages wrap over 0 to 2.
                if (GameScreen.scene != 8) {
                    if (++helpPage > 2) {
                        helpPage = 0;
                    }
                    showMessage(GameText.HELP_TEXTS[helpPage]);
                    GameScreen.instance.resetKeys();
                }
                break;
            case 2:
                // Scrolls up 5 pixels while text remains below the view. With 15 lines (270 px)
                // and viewHeight 220, the last step goes from -45 to -50, where 270 - 50 equals
                // 220.
                if (scrollOffset + lines.length * 18 > viewHeight) {
                    scrollOffset -= 5;
                }
                break;
            case 3:
                if (GameScreen.scene != 8) {
                    if (--helpPage < 0) {
                        helpPage = 2;
                    }
                    showMessage(GameText.HELP_TEXTS[helpPage]);
                    GameScreen.instance.resetKeys();
                }
                break;
            case 6:
                GameScreen.instance.resetKeys();
                // From scene 8, back returns to title entry 5, and from scene 6 to entry 4.
                // Otherwise help was opened inside the system tab, so only the message and flag
                // are cleared.
                if (GameScreen.scene == 8) {
                    GameScreen.instance.changeScene(3);
                    selectedIndex = 5;
                    if (entryLabel != null) {
                        entryLabel.applyAnim(entryAnims[selectedIndex]);
                    }
                    break;
                }
                if (GameScreen.scene == 6) {
                    GameScreen.instance.changeScene(3);
                    selectedIndex = 4;
                    if (entryLabel != null) {
                        entryLabel.applyAnim(entryAnims[selectedIndex]);
                    }
                    break;
                }
                if (showHelp) {
                    clearMessage();
                    showHelp = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Title-only panel; content y is lineHeight + 28, which is 46 with the default 18.
     */
    public final void paintAbout(Painter painter) {
        paintInfoPanel(painter, "\u5173\u4e8e", null, 20, lineHeight + 18 + 10, GameScreen.screenWidth - 40, viewHeight);
    }

    public final void paintHelp(Painter painter) {
        // The title becomes the current help section name between arrows, showing that left and
        // right page through.
        paintInfoPanel(painter, "\u5e2e\u52a9", GameText.HELP_SECTIONS[helpPage], 20, lineHeight + 18 + 10,
                GameScreen.screenWidth - 40, viewHeight);
    }

    /**
     * Draws the panel from two half sprites, then the title, clipped text lines, more-text arrows
     * and soft keys. lines must be non-null, so showMessage has to run first.
     */
    private void paintInfoPanel(Painter painter, String title, String pageTitle, int x, int y, int width, int height) {
        Graphics graphics = painter.getGraphics();
        // Text is clipped to a box starting at x 20 and at the content y, so scrolled lines vanish
        // at the panel edges.
        short[] clip = {20, (short) y, (short) width, (short) height};
        panelSprite.setAnim(0);
        panelSprite.draw(painter, 121, 160, null);
        panelSprite.setAnim(1);
        panelSprite.draw(painter, 119, 160, null);
        if (pageTitle == null) {
            TextRenderer.drawOutlined(painter, title, 120, lineHeight, 16444091, 2033932, 17);
        } else {
            TextRenderer.drawOutlined(painter, "\u2190 " + pageTitle + " \u2192", 120, lineHeight, 16444091,
                    2033932, 17);
        }
        for (int i = 0; i < lines.length; i++) {
            TextRenderer.drawStringClipped(painter, lines[i], 21, y + scrollOffset + i * 18 + 1, -1, 0, clip);
        }
        // Restores the full-screen clip so the arrows and soft keys are not cut off.
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // The up arrow appears once scrolled, and the down arrow while text still extends below
        // viewHeight.
        if (scrollOffset < 0) {
            TextRenderer.drawString(painter, "\u2191", 112, y + height + 10, -1, 17);
            TextRenderer.drawString(painter, "", 110 - GameText.CHAR_WIDTH, y + height + 10, -1, 17);
        }
        if (scrollOffset + lines.length * 18 > viewHeight) {
            TextRenderer.drawString(painter, "\u2193", 128, y + height + 10, -1, 17);
            TextRenderer.drawString(painter, "", 130 + GameText.CHAR_WIDTH, y + height + 10, -1, 17);
        }
        TextRenderer.drawOutlined(painter, "\u786e\u5b9a", 0, GameScreen.screenHeight, -1, 0, 36);
        TextRenderer.drawOutlined(painter, "\u8fd4\u56de", GameScreen.screenWidth, GameScreen.screenHeight, -1, 0, 40);
    }

    /**
     * The title highlight moves 68 pixels per row. Each overlay frame marks sound (animation 0) or
     * vibration (animation 1) as switched off.
     */
    public final void paintSettings(Painter painter) {
        backdrop.draw(painter, 120, 160, null);
        titleSprite.draw(painter, 120, 148 + selectedIndex * 68, null);
        if (!SoundPlayer.enabled) {
            soundIcon.applyAnim(0);
            soundIcon.draw(painter, 120, 160, null);
        }
        if (!Device.vibrateEnabled) {
            soundIcon.applyAnim(1);
            soundIcon.draw(painter, 120, 160, null);
        }
    }

    /**
     * Two rows choose normal or hard mode; confirming stores the choice in GameController.hardMode
     * and moves to scene 15.
     */
    public final void handleDifficulty() {
        switch (GameScreen.instance.getFiredKey()) {
            case 0:
            case 2:
                selectedIndex = (selectedIndex == 0) ? 1 : 0;
                break;
            case 4:
            case 5:
                if (selectedIndex == 0) {
                    GameController.hardMode = false;
                } else if (selectedIndex == 1) {
                    GameController.hardMode = true;
                }
                GameScreen.instance.changeScene(15);
                break;
            case 6:
                GameScreen.instance.changeScene(3);
                selectedIndex = 0;
                if (entryLabel != null) {
                    entryLabel.applyAnim(entryAnims[selectedIndex]);
                }
                break;
            default:
                break;
        }
        GameScreen.instance.resetKeys();
    }

    public final void paintDifficulty(Painter painter) {
        backdrop.draw(painter, 120, 160, null);
        titleSprite.draw(painter, 120, 148 + selectedIndex * 68, null);
    }

    /**
     * Paints the title carousel. Each arrow plays its press animation once, and the entry label
     * changes only when that animation ends.
     */
    public final void paintMainMenu(Painter painter) {
        backdrop.draw(painter, 120, 160, null);
        arrowSprite.draw(painter, 120, 292, null);
        leftArrow.draw(painter, 63, 300, null);
        rightArrow.draw(painter, 177, 300, null);
        // once an arrow's press animation ends, show the newly selected entry
        if (leftArrow.getAnimIndex() == 0 && leftArrow.isLastFrame() && leftArrow.getFramesLeft() == 1) {
            leftArrow.applyAnim(1);
            entryLabel.applyAnim(pendingEntryAnim);
        }
        // advanceLoop runs after the end check, so the check sees the final frame before the
        // sprite wraps.
        leftArrow.advanceLoop(true);
        if (rightArrow.getAnimIndex() == 0 && rightArrow.isLastFrame() && rightArrow.getFramesLeft() == 1) {
            rightArrow.applyAnim(1);
            entryLabel.applyAnim(pendingEntryAnim);
        }
        rightArrow.advanceLoop(true);
        entryLabel.draw(painter, 120, 300, null);
        if (GameController.confirmOpen) {
            GameController.drawConfirm(painter);
        }
        // The recommendation button appears whenever recommendList is non-null, matching the back
        // key's jump to scene 24 in handleMain.
        if (recommendList != null) {
            recommendButton.draw(painter, GameScreen.screenWidth - 25, GameScreen.screenHeight - 8, null);
        }
    }

    /**
     * Slot picker on the title load page: the cursor is clamped to 0 to 2 rather than wrapped.
     */
    public final void handleLoadSlots() {
        switch (GameScreen.instance.getFiredKey()) {
            case 0:
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = 0;
                }
                break;
            case 2:
                selectedIndex++;
                if (selectedIndex > 2) {
                    selectedIndex = 2;
                }
                break;
            case 4:
            case 5:
                // Only a slot with a non-zero level, meaning it holds a save, can be loaded.
                if (saveSlots[selectedIndex][0] != 0) {
                    GameController.loadGame(selectedIndex);
                }
                break;
            case 6:
                GameScreen.instance.changeScene(3);
                selectedIndex = 1;
                // Animation 1 equals entryAnims[1], so the label matches the load entry.
                entryLabel.applyAnim(selectedIndex);
                break;
            default:
                break;
        }
        GameScreen.instance.resetKeys();
    }

    /**
     * Handles the title carousel and its exit confirm.
     */
    public final void handleMain() {
        switch (GameScreen.instance.getFiredKey()) {
            case 0:
            case 3:
                if (GameController.confirmOpen) {
                    return;
                }
                // Moves are ignored while either arrow is still in press animation 0, so the
                // pending label always lands before the next move.
                if (leftArrow.getAnimIndex() != 0 && rightArrow.getAnimIndex() != 0) {
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        // Wraps from the first entry to the last, for example 0 to 6.
                        selectedIndex = entryAnims.length - 1;
                    }
                    pendingEntryAnim = entryAnims[selectedIndex];
                    leftArrow.applyAnim(0);
                }
                break;
            case 1:
            case 2:
                if (GameController.confirmOpen) {
                    return;
                }
                if (leftArrow.getAnimIndex() != 0 && rightArrow.getAnimIndex() != 0) {
                    selectedIndex++;
                    if (selectedIndex > entryAnims.length - 1) {
                        selectedIndex = 0;
                    }
                    pendingEntryAnim = entryAnims[selectedIndex];
                    rightArrow.applyAnim(0);
                }
                break;
            case 4:
            case 5:
                if (GameController.confirmOpen) {
                    // The only confirm raised on this screen is the exit question from entry 6, so
                    // confirming it requests the engine to exit.
                    GameController.choiceActive = false;
                    GameEngine.exitRequested = true;
                    return;
                }
                if (leftArrow.getAnimIndex() != 0 && rightArrow.getAnimIndex() != 0) {
                    switch (selectedIndex) {
                        case 0:
                            // A return value other than -1 from loadPassData sends the player to
                            // scene 23; otherwise a fresh start goes to scene 15.
                            if (GameController.loadPassData() != -1) {
                                GameScreen.instance.changeScene(23);
                                break;
                            }
                            GameScreen.instance.changeScene(15);
                            break;
                        case 1:
                            GameScreen.instance.changeScene(18);
                            break;
                        case 2: {
                            String url = getPanel().getGameCenterUrl();
                            System.out.println("url=" + url);
                            // Opens the Game Center address through the MIDP platform request.
                            Device.platformRequest(getPanel().getGameCenterUrl());
                            break;
                        }
                        case 3:
                            GameScreen.instance.changeScene(20);
                            break;
                        case 4:
                            GameScreen.instance.changeScene(6);
                            break;
                        case 5:
                            GameScreen.instance.changeScene(8);
                            break;
                        case 6:
                            clickCount = 0;
                            GameController.showConfirm("\u662f\u5426\u786e\u5b9a\u9000\u51fa\u6e38\u620f\uff1f");
                            GameController.choiceActive = true;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 6:
                // Back first closes an open exit confirm; otherwise it opens the recommendation
                // page when a list exists.
                if (GameController.confirmOpen) {
                    GameController.confirmOpen = false;
                    GameController.choiceActive = false;
                    break;
                }
                if (recommendList != null) {
                    GameScreen.instance.changeScene(24);
                }
                break;
            default:
                break;
        }
        GameScreen.instance.resetKeys();
    }

    /**
     * Pages through the usable recommendations. Opening a target takes two presses of key 5: the
     * first raises a confirm, the second starts the request and asks the engine to exit.
     */
    public final void handleRecommend() {
        switch (GameScreen.instance.getFiredKey()) {
            case 1:
                // Wraps within recommendIndex, rewraps the new entry's text to its image width,
                // and restarts the banner from the right edge.
                if (++selectedIndex > recommendIndex.length - 1) {
                    selectedIndex = 0;
                }
                promoLines = TextRenderer.wrapText(GameText.PROMO_TEXTS[recommendIndex[selectedIndex]], '|',
                        recommendImages[recommendIndex[selectedIndex]].getWidth());
                scrollX = GameScreen.screenWidth;
                break;
            case 3:
                if (--selectedIndex < 0) {
                    selectedIndex = recommendIndex.length - 1;
                }
                promoLines = TextRenderer.wrapText(GameText.PROMO_TEXTS[recommendIndex[selectedIndex]], '|',
                        recommendImages[recommendIndex[selectedIndex]].getWidth());
                scrollX = GameScreen.screenWidth;
                break;
            case 5:
                System.out.println("chooseIndex=" + selectedIndex + " existRecommend[chooseIndex]="
                        + recommendIndex[selectedIndex]);
                System.out.println(recommendList[recommendIndex[selectedIndex]]);
                // Only key 5 confirms here, not key 4.
                if (GameController.confirmOpen) {
                    Device.platformRequest(recommendList[recommendIndex[selectedIndex]]);
                    GameEngine.exitRequested = true;
                    break;
                }
                GameController.showConfirm("\u786e\u8ba4\u8fdb\u5165\uff0c\u4f1a\u9000\u51fa\u6e38\u620f\u3002");
                GameController.choiceActive = true;
                break;
            case 6:
                // Back closes the confirm if one is open, otherwise returns to the title.
                if (GameController.confirmOpen) {
                    GameController.confirmOpen = false;
                    GameController.choiceActive = false;
                    break;
                }
                GameScreen.instance.changeScene(3);
                break;
            default:
                break;
        }
        GameScreen.instance.resetKeys();
    }

    /**
     * Loads a fixed credits text into the info panel for the about page.
     */
    public final void showCredits() {
        showMessage("\u6e38\u620f\u540d\u79f0\uff1a\u6697\u9ed1\u524d\u4f20-\u5929\u4f7f\u7684\u590d\u4ec7|\u7248\u672c\uff1aV1.0|\u53d1\u884c\u5546\uff1a\u661f\u8fb0\u4e92\u52a8|\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000|\u5ba2\u670dEMAIL\uff1aservice@mail.example|\u6e38\u620f\u5f00\u53d1\u5546\uff1a\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4");
    }

    /**
     * Opens help on its first page.
     */
    public final void openHelp() {
        helpPage = 0;
        showMessage(GameText.HELP_TEXTS[helpPage]);
    }

    /**
     * Prepares the info panel: resets scrolling and sizes, reloads the panel sprite and wraps the
     * text to the screen width minus 40.
     */
    private void showMessage(String message) {
        scrollOffset = 0;
        lineHeight = 18;
        viewHeight = 220;
        // The old panel sprite is released first; the field is overwritten on the next line, so
        // nothing keeps the released sprite.
        releaseSprite(panelSprite);
        panelSprite = loadMenuSprite((short) 66);
        lines = TextRenderer.wrapText(message, '|', GameScreen.screenWidth - 40);
    }

    /**
     * Drops the panel text and sprite; paintInfoPanel must not run again until showMessage has
     * rebuilt them.
     */
    public final void clearMessage() {
        lines = null;
        if (panelSprite != null) {
            panelSprite.release();
            panelSprite = null;
        }
    }

    /**
     * Starts the intro map sequence at phase 0 with its first tile strip.
     */
    public final void initMapScene() {
        backdrop = GameController.loadSceneSprite((short) 198);
        mapImage = GameScreen.loadImage("/res/imgs_scene/map_1_coldarra.png");
        mapPhase = 0;
        phaseTimer = 0;
    }

    /**
     * Advances the intro sequence: every 50 updates the backdrop animation and tile strip move to
     * the next phase, so the whole run takes 200 updates.
     */
    public final void updateMapScene() {
        switch (mapPhase) {
            case 0:
                if (++phaseTimer >= 50) {
                    mapPhase = 1;
                    backdrop.setAnim(1);
                    phaseTimer = 0;
                    // The old image reference is cleared before the next one loads; paintMapScene
                    // skips drawing while the field is null.
                    mapImage = null;
                    mapImage = GameScreen.loadImage("/res/imgs_scene/map_senlin.png");
                }
                break;
            case 1:
                if (++phaseTimer >= 50) {
                    mapPhase = 2;
                    backdrop.setAnim(2);
                    phaseTimer = 0;
                    mapImage = null;
                    mapImage = GameScreen.loadImage("/res/imgs_scene/map_shamo_dixing.png");
                }
                break;
            case 2:
                if (++phaseTimer >= 50) {
                    mapPhase = 3;
                    backdrop.setAnim(3);
                    phaseTimer = 0;
                    mapImage = null;
                    mapImage = GameScreen.loadImage("/res/imgs_scene/map_despairabra.png");
                }
                break;
            case 3:
                if (++phaseTimer >= 50) {
                    // After the last phase the player is placed on map 77 at tile (20, 23),
                    // direction 0, and the game scene starts.
                    GameController.spawnMapId = 77;
                    GameController.spawnX = 20;
                    GameController.spawnY = 23;
                    GameController.spawnDir = 0;
                    Hero.stepCounter = 0;
                    // The scene sprite is released through GameController, matching
                    // loadSceneSprite, which created it.
                    backdrop = GameController.releaseSprite(backdrop);
                    mapImage = null;
                    GameScreen.instance.changeScene(11);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Paints the current intro phase as full rows of 16-pixel tiles cut from mapImage, with the
     * animated backdrop on top.
     */
    public final void paintMapScene(Painter painter) {
        Graphics graphics;
        (graphics = painter.getGraphics()).setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // Fills the fixed 240 by 320 area in the graphics' current colour before tiling.
        graphics.fillRect(0, 0, 240, 320);
        if (mapImage == null || backdrop == null) return; // 画面线程可能赶在换图（先置空再载入）的间隙里

        int row;
        int col;
        switch (mapPhase) {
            case 0:
                // With a 320-pixel screen there are 20 tile rows and 15 columns. Rows 0 to 8 use
                // the tile at x 1168, and rows 9 to 19 the tile at x 16.
                for (row = 0; row < GameScreen.screenHeight / 16 / 2 - 1; ++row) {
                    for (col = 0; col < GameScreen.screenWidth / 16; ++col) {
                        graphics.drawRegion(mapImage, 1168, 0, 16, 16, 0, col << 4, row << 4, 0);
                    }
                }

                for (row = GameScreen.screenHeight / 16 / 2 - 1; row < GameScreen.screenHeight / 16; ++row) {
                    for (col = 0; col < GameScreen.screenWidth / 16; ++col) {
                        graphics.drawRegion(mapImage, 16, 0, 16, 16, 0, col << 4, row << 4, 0);
                    }
                }
                break;
            case 1:
                // Phase 1 is built in bands: rows 10 to 19, then row 9, then row 8, rows 3 to 7
                // and rows 0 to 2, each from its own tile.
                for (row = GameScreen.screenHeight / 16 / 2; row < GameScreen.screenHeight / 16; ++row) {
                    for (col = 0; col < GameScreen.screenWidth / 16; ++col) {
                        graphics.drawRegion(mapImage, 416, 0, 16, 16, 0, col << 4, row << 4, 0);
                    }
                }

                for (row = GameScreen.screenHeight / 16 / 2 - 1; row < GameScreen.screenHeight / 16 / 2; ++row) {
                    for (col = 0; col < GameScreen.screenWidth / 16; ++col) {
                        // Transform 3 is Sprite.TRANS_ROT180, so this row's tile is drawn upside
                        // down.
                        graphics.drawRegion(mapImage, 32, 0, 16, 16, 3, col << 4, row << 4, 0);
                    }
                }

                for (row = 8; row < GameScreen.screenHeight / 16 / 2 - 1; ++row) {
                    for (col = 0; col < GameScreen.screenWidth / 16; ++col) {
                        graphics.drawRegion(mapImage, 160, 0, 16, 16, 0, col << 4, row << 4, 0);
                    }
                }

                for (row = 3; row < 8; ++row) {
                    for (col = 0; col < GameScreen.screenWidth / 16; ++col) {
                        graphics.drawRegion(mapImage, 112, 0, 16, 16, 0, col << 4, row << 4, 0);
                    }
                }

                for (row = 0; row < 3; ++row) {
                    for (col = 0; col < GameScreen.screenWidth / 16; ++col) {
                        graphics.drawRegion(mapImage, 416, 0, 16, 16, 0, col << 4, row << 4, 0);
                    }
                }
                break;
            case 2:
                // Phases 2 and 3 fill the screen with a single tile each.
                for (row = 0; row < GameScreen.screenHeight / 16; ++row) {
                    for (col = 0; col < GameScreen.screenWidth / 16; ++col) {
                        graphics.drawRegion(mapImage, 0, 0, 16, 16, 0, col << 4, row << 4, 0);
                    }
                }
                break;
            case 3:
                for (row = 0; row < GameScreen.screenHeight / 16; ++row) {
                    for (col = 0; col < GameScreen.screenWidth / 16; ++col) {
                        graphics.drawRegion(mapImage, 672, 0, 16, 16, 0, col << 4, row << 4, 0);
                    }
                }
                break;
            default:
                break;
        }

        // The backdrop animates on top of the tiles each frame.
        backdrop.advanceLoop(true);
        backdrop.draw(painter, 120, 160, null);
    }

    /**
     * Opens the slot list in load mode, using the same backdrop animation and sprites as the
     * system tab's slot list.
     */
    public final void initLoadSlots() {
        selectedIndex = 0;
        loadSaveSlots();
        storyMode = true;
        backdrop = loadMenuSprite((short) 0);
        backdrop.applyAnim(6);
        titleSprite = loadMenuSprite((short) 60);
        soundIcon = loadMenuSprite((short) 59);
    }

    /**
     * Answers the start-up sound question: key 5 turns sound on and key 6 off, and both continue
     * to the title.
     */
    public static void handleSound() {
        switch (GameScreen.instance.getFiredKey()) {
            case 5:
                SoundPlayer.enabled = true;
                SoundPlayer.resume();
                GameScreen.instance.changeScene(3);
                return;
            case 6:
                SoundPlayer.enabled = false;
                SoundPlayer.stop();
                GameScreen.instance.changeScene(3);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the sound question centred and the two answers on the soft key corners.
     */
    public static void paintSoundDialog(Painter painter) {
        TextRenderer.drawString(painter, "\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f", 120, 160, -1, 17);
        TextRenderer.drawString(painter, "\u662f", 1, GameScreen.screenHeight, -1, 36);
        TextRenderer.drawString(painter, "\u5426", GameScreen.screenWidth - 1, GameScreen.screenHeight, -1, 40);
    }

    /**
     * Creates a sprite from the shared menu bundle, opening the bundle on first use, and starts it
     * at animation 0.
     */
    public static Sprite loadMenuSprite(short spriteId) {
        if (menuBundle == null) {
            menuBundle = new GameContext("menu.bin", false);
        }
        Sprite sprite;
        (sprite = new Sprite(menuBundle, spriteId)).applyAnim(0);
        return sprite;
    }

    /**
     * Prepares travel. maxIndex becomes the number of opened regions after entry 0, and the cursor
     * starts one past the stored region index.
     */
    public final void initTravel() {
        int i;
        // count the visited entries up to the first unused one
        for (i = 0; i < GameController.regionOpen.length - 1 && GameController.regionOpen[i + 1] != -1; i++) {
        }
        // Example: with regionOpen {a, 3, 5, -1, -1}, the loop passes i = 0 and 1 and stops at i =
        // 2 because entry 3 is -1, so maxIndex is 2.
        maxIndex = i;
        // Reads field 0 of record 2 for the current map id and adds one.
        selectedIndex = GameScreen.subScreen.sceneData.getRecord(2, GameScreen.defaultParam).getInt(0) + 1;
        backdrop = GameController.loadSceneSprite((short) 34);
        backdrop.applyAnim(maxIndex);
        cursorSprite = GameController.loadSceneSprite((short) 35);
        cursorSprite.applyAnim(selectedIndex);
    }

    /**
     * Frees the two travel sprites.
     */
    public final void releaseTravel() {
        backdrop = releaseSprite(backdrop);
        cursorSprite = releaseSprite(cursorSprite);
    }

    /**
     * Releases every sprite field this class can hold and drops the cached tile and tooltip text;
     * mapImage is not touched.
     */
    public final void releaseAll() {
        backdrop = releaseSprite(backdrop);
        bgLayer = releaseSprite(bgLayer);
        iconSet = releaseSprite(iconSet);
        cursorSprite = releaseSprite(cursorSprite);
        frameSprite = releaseSprite(frameSprite);
        skillIcon = releaseSprite(skillIcon);
        itemIcon = releaseSprite(itemIcon);
        scrollBar = releaseSprite(scrollBar);
        titleSprite = releaseSprite(titleSprite);
        soundIcon = releaseSprite(soundIcon);
        arrowSprite = releaseSprite(arrowSprite);
        shopTabs = releaseSprite(shopTabs);
        shopFrame = releaseSprite(shopFrame);
        compareArrow = releaseSprite(compareArrow);
        quantityBox = releaseSprite(quantityBox);
        extraSprite = releaseSprite(extraSprite);
        questTypeIcon = releaseSprite(questTypeIcon);
        questDoneMark = releaseSprite(questDoneMark);
        extraSprite = releaseSprite(extraSprite);
        lockIcon = releaseSprite(lockIcon);
        extraSpriteX = releaseSprite(extraSpriteX);
        entryLabel = releaseSprite(entryLabel);
        achieveIcon = releaseSprite(achieveIcon);
        leftArrow = releaseSprite(leftArrow);
        rightArrow = releaseSprite(rightArrow);
        panelSprite = releaseSprite(panelSprite);
        if (overlayTile != null) {
            overlayTile = null;
        }
        lines = null;
        detailText = null;
    }

    /**
     * Releases a sprite if present and returns null, so callers release and clear a field in one
     * assignment.
     */
    private static Sprite releaseSprite(Sprite sprite) {
        if (sprite != null) {
            sprite.release();
        }
        return null;
    }

    /**
     * Routes the fired key to the current pause state. The labelled break dispatch leaves the
     * state switch early, skipping shared follow-up steps such as setting hasSelection after a tab
     * opens.
     */
    public final void handleNavigation() {
        int key = GameScreen.instance.getFiredKey();
        dispatch:
        switch (state) {
            case 4:
                // Bag keys are ignored until the door animation has finished and the bag sprites
                // exist.
                if (!loading) {
                    if (GameController.angelRefresh) {
                        Angel.updateTutorial();
                    }
                    // An open dialog takes every key before the menu sees it.
                    if (GameController.dialogActive) {
                        GameController.dialogKey(key);
                        break;
                    }
                    if (Hero.inputEnabled) {
                        switch (key) {
                            case 0:
                                // Up and down only matter inside a tab's content; on the tab bar
                                // they do nothing.
                                if (!GameController.textPanelActive && hasSelection) {
                                    handleBagKey(key);
                                }
                                break;
                            case 1:
                                if (!GameController.textPanelActive) {
                                    if (hasSelection) {
                                        handleBagKey(key);
                                    } else {
                                        // Without a selection, left and right cycle the six tabs,
                                        // wrapping at both ends. They reset the list window and
                                        // switch the backdrop to the tab's animation.
                                        listOffset = 0;
                                        selectedTab++;
                                        if (selectedTab > 5) {
                                            selectedTab = 0;
                                        }
                                        backdrop.applyAnim(selectedTab);
                                    }
                                    GameScreen.instance.resetKeys();
                                }
                                break;
                            case 2:
                                if (!GameController.textPanelActive && hasSelection) {
                                    handleBagKey(key);
                                }
                                break;
                            case 3:
                                if (!GameController.textPanelActive) {
                                    if (hasSelection) {
                                        handleBagKey(key);
                                    } else {
                                        listOffset = 0;
                                        selectedTab--;
                                        if (selectedTab < 0) {
                                            selectedTab = 5;
                                        }
                                        backdrop.applyAnim(selectedTab);
                                    }
                                    GameScreen.instance.resetKeys();
                                }
                                break;
                            case 4:
                            case 5:
                                GameScreen.instance.resetKeys();
                                // Confirm first closes a text panel, then passes to the open tab,
                                // and only after that enters a tab's content.
                                if (GameController.textPanelActive) {
                                    GameController.textPanelActive = false;
                                    break;
                                }
                                if (hasSelection) {
                                    handleBagKey(key);
                                    break;
                                }
                                switch (selectedTab) {
                                    case 0: {
                                        // The equipment tab selects the first occupied slot. If
                                        // every slot is empty, hasSelection stays false and the
                                        // tab cannot be entered.
                                        int i = 0;
                                        while (i < Hero.skillSlots.size()) {
                                            int[] item = (int[]) Hero.skillSlots.elementAt(i);
                                            if (item[0] != -1) {
                                                selectedIndex = i;
                                                hasSelection = true;
                                                String text = ShopManager.buildTooltip(item, false, 1);
                                                detailText = ShopManager.buildTooltip(item, false, 1);
                                                lines = TextRenderer.wrapText(text, '|', 144);
                                                break;
                                            }
                                            i++;
                                        }
                                        // break dispatch skips the hasSelection = true below,
                                        // which this tab sets only when a slot was found.
                                        break dispatch;
                                    }
                                    case 1:
                                        selectedIndex = 0;
                                        showSkillInfo(0);
                                        break;
                                    case 2:
                                        // The items tab opens on the top row with special slot 0
                                        // highlighted and selectedIndex at -1.
                                        topSlot = 0;
                                        selectedIndex = -1;
                                        frameSprite.setAnim(0);
                                        refreshTopSlotInfo();
                                        break;
                                    case 3:
                                        // The quest tab opens only when there is at least one
                                        // quest, showing the first one's text.
                                        if (Hero.pendingWalkList.size() != 0) {
                                            selectedIndex = 0;
                                            int[] task = (int[]) Hero.pendingWalkList.elementAt(selectedIndex);
                                            DataRecord record = GameScreen.subScreen.sceneData.getRecord(13, task[0]);
                                            detailLines = TextRenderer.wrapText(record.getText(8), '|', 195);
                                            break;
                                        }
                                        break dispatch;
                                    case 4:
                                        selectedIndex = 0;
                                        buildAchievementText();
                                        break;
                                    case 5:
                                        selectedIndex = 0;
                                        if (titleSprite != null) {
                                            titleSprite.applyAnim(selectedIndex);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // Every tab except the two handled by break dispatch becomes
                                // selected here.
                                hasSelection = true;
                                break;
                            case 6:
                                if (!GameController.textPanelActive) {
                                    if (hasSelection) {
                                        handleBagKey(key);
                                    } else {
                                        // When inputEnabled is false, back on the tab bar cannot
                                        // close the bag.
                                        if (!inputEnabled) {
                                            break;
                                        }
                                        GameScreen.subScreen.menuShowing = false;
                                        // Switching to state 5 runs the bag's exit branch, which
                                        // releases the menu sprites and restores battle resources.
                                        // pendingState -1 tells loadStep(90) to return straight to
                                        // play.
                                        setState((byte) 5);
                                        pendingState = -1;
                                        // A pending Hero.hasHealPercent flag is cleared here and
                                        // Angel.cooldown is set to 5.
                                        if (Hero.hasHealPercent) {
                                            Hero.hasHealPercent = false;
                                            Angel.cooldown = 5;
                                        }
                                    }
                                    GameScreen.instance.resetKeys();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
            case 10:
                switch (key) {
                    case 0:
                        // Portal rows wrap between 0 and 5.
                        portalIndex--;
                        if (portalIndex < 0) {
                            portalIndex = 5;
                        }
                        break;
                    case 2:
                        portalIndex++;
                        if (portalIndex > 5) {
                            portalIndex = 0;
                        }
                        break;
                    case 4:
                    case 5:
                        // Travel only when the portal is active (1) and its map differs from
                        // GameScreen.defaultParam; resetSpawn and the map id are handed to the
                        // game scene.
                        if (GameController.portalActive[portalIndex] == 1
                                && GameController.portalMaps[portalIndex] != GameScreen.defaultParam) {
                            GameController.resetSpawn = true;
                            GameController.spawnMapId = GameController.portalMaps[portalIndex];
                            GameScreen.subScreen.menuShowing = false;
                            GameScreen.instance.changeScene(11);
                        }
                        break;
                    case 6:
                        GameScreen.subScreen.menuShowing = false;
                        setState((byte) 5);
                        GameScreen.instance.resetKeys();
                        break;
                    default:
                        break;
                }
                GameScreen.instance.resetKeys();
                break;
            case 12:
                handleShop(key);
                break;
            case 13:
                handleShop(key);
                break;
            case 14:
                handleShop(key);
                break;
            case 16:
                switch (boardPage) {
                    case 0:
                        // On the region map, confirm opens that region's quest list. The list
                        // backdrop 24 and cursor 26 replace the map sprites, and iconSet switches
                        // to the region's animation.
                        if (key == 5 || key == 4) {
                            listOffset = 0;
                            boardQuestIndex = 0;
                            boardPage = 1;
                            backdrop.release();
                            backdrop = null;
                            backdrop = loadMenuSprite((short) 24);
                            iconSet.applyAnim(boardRegion);
                            cursorSprite.release();
                            cursorSprite = null;
                            cursorSprite = loadMenuSprite((short) 26);
                            boardQuests = GameTables.findAvailableQuests(boardRegion);
                        }
                        if (key == 6) {
                            GameScreen.subScreen.menuShowing = false;
                            setState((byte) 5);
                            Hero.pendingAction = -1;
                            GameScreen.instance.resetKeys();
                        }
                        // Up and left step back through the five regions and wrap. Down and right
                        // step forward in the check after this one.
                        if (key == 3 || key == 0) {
                            boardRegion--;
                            if (boardRegion < 0) {
                                boardRegion = 4;
                            }
                        }
                        // Only keys 1 and 2 reach the forward step; every other key leaves the
                        // region unchanged.
                        if (key != 1 && key != 2) {
                            break;
                        }
                        boardRegion++;
                        if (boardRegion > 4) {
                            boardRegion = 0;
                        }
                        break;
                    case 1:
                        // Confirm opens the quest detail page; it needs a non-null list.
                        if ((key == 5 || key == 4) && boardQuests != null) {
                            boardPage = 2;
                            backdrop.release();
                            backdrop = null;
                            backdrop = loadMenuSprite((short) 21);
                            showTaskDetail(boardQuests[boardQuestIndex]);
                        }
                        // Back returns to the region map and reloads its backdrop and cursor.
                        if (key == 6) {
                            boardPage = 0;
                            backdrop.release();
                            backdrop = null;
                            backdrop = loadMenuSprite((short) 22);
                            cursorSprite.release();
                            cursorSprite = null;
                            cursorSprite = loadMenuSprite((short) 23);
                        }
                        if (key == 3 || key == 0) {
                            if (boardQuests == null) {
                                break;
                            }
                            // Moving wraps over the list and keeps the cursor inside a pageSize
                            // window. With pageSize 8 and 12 quests, wrapping up from 0 lands on
                            // 11 and sets listOffset to 11 - 7 = 4.
                            boardQuestIndex--;
                            if (boardQuestIndex < 0) {
                                boardQuestIndex = boardQuests.length - 1;
                            }
                            if (boardQuestIndex < listOffset) {
                                listOffset = boardQuestIndex;
                            }
                            if (boardQuestIndex >= listOffset + pageSize) {
                                listOffset = boardQuestIndex - (pageSize - 1);
                            }
                        }
                        if (key != 1 && key != 2 || boardQuests == null) {
                            break;
                        }
                        // Moving down from 7 with listOffset 0 gives 8, which is not below 0 + 8,
                        // so listOffset becomes 1.
                        boardQuestIndex++;
                        if (boardQuestIndex >= boardQuests.length) {
                            boardQuestIndex = 0;
                        }
                        if (boardQuestIndex < listOffset) {
                            listOffset = boardQuestIndex;
                        }
                        if (boardQuestIndex >= listOffset + pageSize) {
                            listOffset = boardQuestIndex - (pageSize - 1);
                        }
                        break;
                    case 2:
                        // Confirm accepts the quest through GameTables.addQuest, then refetches
                        // the region's list and shows it from the top.
                        if (key == 5 || key == 4) {
                            listOffset = 0;
                            boardPage = 1;
                            backdrop.release();
                            backdrop = null;
                            backdrop = loadMenuSprite((short) 24);
                            GameTables.addQuest(boardQuests[boardQuestIndex]);
                            boardQuestIndex = 0;
                            boardQuests = GameTables.findAvailableQuests(boardRegion);
                        }
                        // Back returns to the list without accepting.
                        if (key == 6) {
                            listOffset = 0;
                            boardQuestIndex = 0;
                            boardPage = 1;
                            backdrop.release();
                            backdrop = null;
                            backdrop = loadMenuSprite((short) 24);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 19:
                switch (key) {
                    case 0:
                        // While a result text is open, movement and back are ignored; confirm only
                        // closes that text.
                        if (GameController.textPanelActive) {
                            break dispatch;
                        }
                        if (--selectedIndex < 0) {
                            selectedIndex = 5;
                        }
                        break;
                    case 2:
                        if (GameController.textPanelActive) {
                            break dispatch;
                        }
                        if (++selectedIndex > 5) {
                            selectedIndex = 0;
                        }
                        break;
                    case 4:
                    case 5: {
                        if (GameController.textPanelActive) {
                            GameController.textPanelActive = false;
                            break dispatch;
                        }
                        // The screen is cleared to colour 0 before a purchase starts, and the
                        // panel is created on first use as in getPanel.
                        Painter.fillRectColor(GameScreen.currentGraphics, 0, 0, GameScreen.screenWidth,
                                GameScreen.screenHeight, 0);
                        if (panel == null) {
                            int[] items = {0, 0, 0, -1, 0, -1};
                            panel = new GameCenterScreen(MainMidlet.gameTask);
                            panel.enableKeyRemap(true);
                            panel.dialog.setStyleColors(0, items);
                        }
                        int item = selectedIndex;
                        switch (item) {
                            case 0:
                                // Each engine.purchase call carries fixed arguments for its entry;
                                // the reward is granted only when the call returns true.
                                if (GameScreen.engine.purchase(2, 4, 15, 3, GameText.PURCHASE_TEXTS[item])) {
                                    Hero.gainExperience(200000);
                                    ShopManager.addProgress(10000);
                                    int[] itemDefinition = ShopManager.createConsumable(11);
                                    for (int itemIndex = 0; itemIndex < 5; itemIndex++) {
                                        ShopManager.grantItem(itemDefinition);
                                    }
                                    GameController.showText("\u5df2\u6210\u529f\u8d2d\u4e70\uff0cwap.shop.example\u5206\u4eab\uff01");
                                }
                                break;
                            case 1:
                                // Entries 1 and 2 are one-time purchases. The flag blocks a second
                                // buy and is saved right after a successful one.
                                if (boughtOne) {
                                    GameController.showText("\u5df2\u8d2d\u4e70");
                                    break;
                                }
                                if (GameScreen.engine.purchase(2, 5, 13, 4, GameText.PURCHASE_TEXTS[item])) {
                                    boughtOne = true;
                                    GameController.saveSmsData();
                                    GameController.showText("\u8d2d\u4e70\u6210\u529f\uff01");
                                }
                                break;
                            case 2:
                                if (boughtTwo) {
                                    GameController.showText("\u5df2\u8d2d\u4e70");
                                    break;
                                }
                                if (GameScreen.engine.purchase(2, 6, 15, 5, GameText.PURCHASE_TEXTS[item])) {
                                    boughtTwo = true;
                                    GameController.saveSmsData();
                                    GameController.showText("\u8d2d\u4e70\u6210\u529f\uff01");
                                }
                                break;
                            case 3:
                                if (GameScreen.engine.purchase(2, 7, 15, 6, GameText.PURCHASE_TEXTS[item])) {
                                    Hero.hpPotionCount += 500;
                                    GameController.showText("\u5df2\u6210\u529f\u8d2d\u4e70\uff0cwap.shop.example\u5206\u4eab\uff01");
                                }
                                break;
                            case 4:
                                if (GameScreen.engine.purchase(2, 8, 6, 7, GameText.PURCHASE_TEXTS[item])) {
                                    ShopManager.addProgress(100000);
                                    GameController.showText("\u5df2\u6210\u529f\u8d2d\u4e70\uff0cwap.shop.example\u5206\u4eab\uff01");
                                }
                                break;
                            case 5:
                                // Entry 5 unlocks skill slot 5 at level 0 when it is still locked
                                // and was never bought. Otherwise it reports the earlier purchase
                                // and sets the slot to 0 all the same.
                                if (Hero.equipSlots[5] < 0 && !boughtThree) {
                                    if (GameScreen.engine.purchase(2, 3, 3, 2, GameText.PURCHASE_TEXTS[item])) {
                                        Hero.equipSlots[5] = 0;
                                        boughtThree = true;
                                        GameController.saveSmsData();
                                        GameController.showText("\u8d2d\u4e70\u6210\u529f\uff01");
                                        Hero.useItemSlot(11);
                                    }
                                    break;
                                }
                                GameController.showText("\u5df2\u8d2d\u4e70");
                                Hero.equipSlots[5] = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 6:
                        if (GameController.textPanelActive) {
                            break dispatch;
                        }
                        // Closing the purchase list behaves like closing the bag, including the
                        // Hero.hasHealPercent cooldown step.
                        GameScreen.subScreen.menuShowing = false;
                        setState((byte) 5);
                        if (Hero.hasHealPercent) {
                            Hero.hasHealPercent = false;
                            Angel.cooldown = 5;
                        }
                        break;
                    default:
                        break;
                }
                GameScreen.instance.resetKeys();
                break;
            default:
                break;
        }
        // Keys are reset here unless the help panel is showing.
        if (!showHelp) {
            GameScreen.instance.resetKeys();
        }
    }

    /**
     * Travel region picker. While the curtain from paintTravel is still closing (questPanelOpen),
     * keys are ignored.
     */
    public final void handleTravel() {
        if (GameController.questPanelOpen) {
            return;
        }
        switch (GameScreen.instance.getFiredKey()) {
            case 0:
            case 3:
                // Both directions wrap between 0 and maxIndex, and the cursor sprite switches to
                // the matching animation.
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = maxIndex;
                }
                if (cursorSprite != null) {
                    cursorSprite.applyAnim(selectedIndex);
                }
                break;
            case 1:
            case 2:
                selectedIndex++;
                if (selectedIndex > maxIndex) {
                    selectedIndex = 0;
                }
                if (cursorSprite != null) {
                    cursorSprite.applyAnim(selectedIndex);
                }
                break;
            // Only key 4 confirms; the game scene then starts on the chosen region's map without
            // the exit spawn.
            case 4:
                GameController.spawnMapId = GameController.regionMaps[selectedIndex];
                GameController.spawnFromExit = false;
                GameScreen.instance.changeScene(11);
                break;
            default:
                break;
        }
        GameScreen.instance.resetKeys();
    }

    /**
     * Handles all three shops. The first branch covers selling from the inventory and the rest
     * covers buying. Each key checks layers in order: open confirm, trade popup, then grid cursor.
     */
    private void handleShop(int key) {
        if (inSellView) {
            // selling from the player's own inventory
            visibleCells = 30;
            switch (key) {
                case 0:
                    if (hasSelection) {
                        if (inSubMenu) {
                            // At step 0 the popup holds two entries, so up and down just swap
                            // subIndex.
                            if (tradeStep == 0) {
                                subIndex = subIndex == 0 ? 1 : 0;
                                return;
                            }
                            if (tradeStep == 1) {
                                // At the quantity step, up adds 10 but never above the stack size;
                                // for example, a stack of 14 turns 9 into 14, not 19.
                                quantity += 10;
                                int[] item = (int[]) Hero.inventoryList.elementAt(selectedIndex);
                                if (quantity > item[0]) {
                                    quantity = item[0];
                                }
                            }
                            return;
                        }
                        // Moves up a row only when a full row exists above.
                        if (selectedIndex - 6 >= 0) {
                            selectedIndex -= 6;
                        }
                        refreshSellInfo();
                    }
                    break;
                case 1:
                    if (hasSelection) {
                        if (inSubMenu) {
                            if (tradeStep == 1) {
                                int[] item = (int[]) Hero.inventoryList.elementAt(selectedIndex);
                                if (quantity < item[0]) {
                                    quantity++;
                                }
                            }
                            return;
                        }
                        // In the sell grid, right stops at the last item instead of wrapping.
                        if (selectedIndex < Hero.inventoryList.size() - 1) {
                            selectedIndex++;
                        }
                        refreshSellInfo();
                    }
                    break;
                case 2:
                    if (hasSelection) {
                        if (inSubMenu) {
                            if (tradeStep == 0) {
                                subIndex = subIndex == 0 ? 1 : 0;
                                return;
                            }
                            if (tradeStep == 1) {
                                // Down removes 10 but keeps at least 1; for example, 7 becomes 1.
                                quantity -= 10;
                                if (quantity <= 0) {
                                    quantity = 1;
                                }
                            }
                            return;
                        }
                        // Down moves a row, or to the last item when no full row remains below.
                        if (selectedIndex + 6 < Hero.inventoryList.size()) {
                            selectedIndex += 6;
                        } else {
                            selectedIndex = Hero.inventoryList.size() - 1;
                        }
                        refreshSellInfo();
                    }
                    break;
                case 3:
                    if (hasSelection) {
                        if (inSubMenu) {
                            if (tradeStep == 1 && quantity > 1) {
                                quantity--;
                            }
                            return;
                        }
                        if (selectedIndex > 0) {
                            selectedIndex--;
                        }
                        refreshSellInfo();
                        break;
                    }
                    // Left on the sell tab with no selection goes back to the buy view, restoring
                    // the tab animation of the current shop state.
                    inSellView = false;
                    selectedIndex = 0;
                    switch (state) {
                        case 12:
                            shopTabs.applyAnim(1);
                            break;
                        case 13:
                            shopTabs.applyAnim(2);
                            break;
                        case 14:
                            shopTabs.applyAnim(0);
                            break;
                        default:
                            break;
                    }
                    break;
                case 4:
                case 5:
                    if (hasSelection) {
                        if (!inSubMenu) {
                            // The first confirm opens the trade popup; openTradeMenu may close it
                            // again for items that cannot be sold.
                            openTradeMenu();
                            tradeStep = 0;
                            break;
                        }
                        switch (tradeStep) {
                            case 0:
                                runTradeAction();
                                break;
                            case 1:
                                tradeStep = 2;
                                showSellPrompt();
                                break;
                            case 2:
                                if (GameController.confirmOpen) {
                                    int quantityToSell = quantity;
                                    int[] itemToSell = (int[]) Hero.inventoryList.elementAt(selectedIndex);
                                    int profit;
                                    // Selling pays a tenth of the price, at least 1. For example,
                                    // 3 items at price 25 give 75 / 10 = 7 gold, and 1 item at
                                    // price 5 gives 0, raised to 1.
                                    if ((profit = quantity * ShopManager.getPrice(itemToSell) / 10) <= 0) {
                                        profit = 1;
                                    }
                                    // Selling the whole stack removes it; otherwise the count in
                                    // item[0] goes down.
                                    if (itemToSell[0] == quantityToSell) {
                                        Hero.inventoryList.removeElementAt(selectedIndex);
                                    } else {
                                        itemToSell[0] -= quantityToSell;
                                    }
                                    ShopManager.addProgress(profit);
                                    // Keeps the cursor on an existing item after a removal; on an
                                    // empty inventory this gives -1, which the next check resets
                                    // to 0.
                                    if (selectedIndex >= Hero.inventoryList.size() - 1) {
                                        selectedIndex = Hero.inventoryList.size() - 1;
                                    }
                                    if (Hero.inventoryList.size() == 0) {
                                        hasSelection = false;
                                        selectedIndex = 0;
                                    }
                                    GameController.confirmOpen = false;
                                    tradeStep = 0;
                                    inSubMenu = false;
                                    quantity = 1;
                                    if (Hero.inventoryList.size() == 0) {
                                        hasSelection = false;
                                    } else {
                                        refreshSellInfo();
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    if (Hero.inventoryList.size() > 0) {
                        hasSelection = true;
                        selectedIndex = 0;
                    }
                    break;
                case 6:
                    // Back closes an open confirm; at step 2 that also cancels the trade. Later
                    // presses close the popup, then drop the selection, and finally leave the shop
                    // for state 5.
                    if (GameController.confirmOpen) {
                        if (tradeStep == 2) {
                            tradeStep = 0;
                            inSubMenu = false;
                            quantity = 1;
                        }
                        GameController.confirmOpen = false;
                        return;
                    }
                    if (hasSelection) {
                        if (inSubMenu) {
                            inSubMenu = false;
                            break;
                        }
                        hasSelection = false;
                        break;
                    }
                    GameScreen.subScreen.menuShowing = false;
                    setState((byte) 5);
                    break;
                default:
                    break;
            }
            // Keeps the cursor in the visible window, one row per step, which covers every single
            // move above.
            if (selectedIndex < scrollRow * 6) {
                scrollRow--;
            }
            if (selectedIndex > scrollRow * 6 + visibleCells - 1) {
                scrollRow++;
            }
            GameScreen.instance.resetKeys();
            return;
        }
        switch (key) {
            case 0:
                // While a confirm is open, movement keys do nothing in the buy view.
                if (GameController.confirmOpen) {
                    return;
                }
                if (inSubMenu) {
                    switch (tradeStep) {
                        case 0:
                            subIndex = subIndex == 0 ? 1 : 0;
                            return;
                        case 1: {
                            // Buying caps the quantity at money / item[4], at least 1. For
                            // example, with 250 gold and item[4] 30, up from 1 gives 11, capped to
                            // 8.
                            quantity += 10;
                            int[] item = (int[]) ShopManager.shopItems.elementAt(selectedIndex);
                            int maxCount;
                            if ((maxCount = GameController.money / item[4]) == 0) {
                                maxCount = 1;
                            }
                            if (quantity > maxCount) {
                                quantity = maxCount;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                }
                // gridColumns comes from the last paintShop frame, 6 in practice.
                if (hasSelection && selectedIndex - gridColumns >= 0) {
                    selectedIndex -= gridColumns;
                }
                refreshShopInfo();
                break;
            case 1:
                if (GameController.confirmOpen) {
                    return;
                }
                if (hasSelection) {
                    if (inSubMenu) {
                        if (tradeStep == 1) {
                            quantity++;
                            int[] item = (int[]) ShopManager.shopItems.elementAt(selectedIndex);
                            int maxCount;
                            if ((maxCount = GameController.money / item[4]) == 0) {
                                maxCount = 1;
                            }
                            if (quantity > maxCount) {
                                quantity = maxCount;
                            }
                        }
                        return;
                    }
                    if (selectedIndex < ShopManager.shopItems.size() - 1) {
                        selectedIndex++;
                        refreshShopInfo();
                    }
                    break;
                }
                // Right with nothing selected switches to the sell tab and selects nothing yet.
                inSellView = true;
                shopTabs.applyAnim(3);
                selectedIndex = 0;
                scrollRow = 0;
                refreshSellInfo();
                break;
            case 2:
                if (GameController.confirmOpen) {
                    return;
                }
                if (inSubMenu) {
                    switch (tradeStep) {
                        case 0:
                            subIndex = subIndex == 0 ? 1 : 0;
                            return;
                        case 1:
                            quantity -= 10;
                            if (quantity <= 0) {
                                quantity = 1;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (hasSelection) {
                    if (selectedIndex + gridColumns < ShopManager.shopItems.size()) {
                        selectedIndex += gridColumns;
                    } else {
                        selectedIndex = ShopManager.shopItems.size() - 1;
                    }
                }
                refreshShopInfo();
                break;
            case 3:
                if (GameController.confirmOpen) {
                    return;
                }
                if (hasSelection) {
                    if (inSubMenu) {
                        if (tradeStep == 1 && quantity > 1) {
                            quantity--;
                        }
                        return;
                    }
                    if (selectedIndex > 0) {
                        selectedIndex--;
                        refreshShopInfo();
                    }
                }
                break;
            case 4:
            case 5:
                // Confirm while the not-enough-money dialog is shown only closes it and returns
                // the popup to step 0.
                if (GameController.confirmOpen && noMoneyShown) {
                    GameController.confirmOpen = false;
                    tradeStep = 0;
                    noMoneyShown = false;
                    return;
                }
                if (hasSelection) {
                    if (!inSubMenu) {
                        openTradeMenu();
                        tradeStep = 0;
                        noMoneyShown = false;
                        break;
                    }
                    if (tradeStep == 0) {
                        runTradeAction();
                        break;
                    }
                    if (tradeStep == 1) {
                        tradeStep = 2;
                        showBuyPrompt();
                        break;
                    }
                    if (tradeStep == 2 && GameController.confirmOpen) {
                        int count = quantity;
                        int[] item = (int[]) ShopManager.shopItems.elementAt(selectedIndex);
                        // The granted item is the shop entry without element 0.
                        // ShopManager.grantItem runs once per unit bought.
                        int[] granted = new int[item.length - 1];
                        System.arraycopy(item, 1, granted, 0, granted.length);
                        int cost = quantity * ShopManager.getPrice(item);
                        boolean paid;
                        // The cost is checked before any change, so a failed buy changes neither
                        // money nor inventory.
                        if (GameController.money < cost) {
                            paid = false;
                        } else {
                            GameController.money -= cost;
                            for (int i = 0; i < count; i++) {
                                ShopManager.grantItem(granted);
                            }
                            paid = true;
                        }
                        if (paid) {
                            GameController.confirmOpen = false;
                            tradeStep = 0;
                            inSubMenu = false;
                            quantity = 1;
                            break;
                        }
                        // Leaves tradeStep at 2 and marks the dialog, so the next confirm takes
                        // the early branch above.
                        GameController.showConfirm("\u91d1\u94b1\u4e0d\u591f\uff01");
                        noMoneyShown = true;
                    }
                    break;
                }
                hasSelection = true;
                selectedIndex = 0;
                refreshShopInfo();
                break;
            case 6:
                if (GameController.confirmOpen) {
                    if (tradeStep == 2) {
                        tradeStep = 0;
                        inSubMenu = false;
                        quantity = 1;
                    }
                    GameController.confirmOpen = false;
                    return;
                }
                if (hasSelection) {
                    if (inSubMenu) {
                        inSubMenu = false;
                        break;
                    }
                    hasSelection = false;
                    break;
                }
                // Leaving a shop also clears Hero.pendingAction and GameController.dialogActive.
                GameScreen.subScreen.menuShowing = false;
                setState((byte) 5);
                Hero.pendingAction = -1;
                GameController.dialogActive = false;
                break;
            default:
                break;
        }
        // Keeps the buy cursor in view, using visibleCells from the last paintItemGrid: 18 in the
        // gear shop, 30 in the others.
        if (selectedIndex < scrollRow * gridColumns) {
            scrollRow--;
        }
        if (selectedIndex > scrollRow * gridColumns + visibleCells - 1) {
            scrollRow++;
        }
        GameScreen.instance.resetKeys();
    }

    /**
     * Keys inside an entered bag tab, split by selectedTab. Each branch checks an open confirm
     * first, then its popup, then its own cursor.
     */
    private void handleBagKey(int key) {
        dispatch:
        switch (selectedTab) {
            case 0:
                if (inSubMenu) {
                    switch (key) {
                        case 0:
                            if (!GameController.confirmOpen) {
                                // Popup entries wrap in both directions.
                                subIndex--;
                                if (subIndex < 0) {
                                    subIndex = subMenuIds.length - 1;
                                }
                            }
                            break;
                        case 2:
                            if (!GameController.confirmOpen) {
                                subIndex++;
                                if (subIndex >= subMenuIds.length) {
                                    subIndex = 0;
                                }
                            }
                            break;
                        case 4:
                        case 5:
                            if (GameController.confirmOpen) {
                                GameController.confirmOpen = false;
                                break;
                            }
                            executeAction();
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (key) {
                        case 0:
                        case 3:
                            if (!GameController.confirmOpen) {
                                // Moves to the previous occupied equipment slot, wrapping over 0
                                // to 3. This needs one occupied slot, which tab entry guarantees
                                // before setting hasSelection.
                                int index = selectedIndex;
                                if (--index < 0) {
                                    index = 3;
                                }
                                for (int[] slot = (int[]) Hero.skillSlots.elementAt(index); slot[0] == -1;
                                        slot = (int[]) Hero.skillSlots.elementAt(index)) {
                                    if (--index < 0) {
                                        index = 3;
                                    }
                                }
                                selectedIndex = index;
                                int[] item = (int[]) Hero.skillSlots.elementAt(selectedIndex);
                                String text = ShopManager.buildTooltip(item, false, 1);
                                detailText = ShopManager.buildTooltip(item, false, 1);
                                lines = TextRenderer.wrapText(text, '|', 144);
                            }
                            break;
                        case 1:
                        case 2:
                            if (!GameController.confirmOpen) {
                                // Same search forward; the tooltip is rebuilt for the slot it
                                // lands on.
                                int index = selectedIndex;
                                if (++index > 3) {
                                    index = 0;
                                }
                                for (int[] slot = (int[]) Hero.skillSlots.elementAt(index); slot[0] == -1;
                                        slot = (int[]) Hero.skillSlots.elementAt(index)) {
                                    if (++index > 3) {
                                        index = 0;
                                    }
                                }
                                selectedIndex = index;
                                int[] item = (int[]) Hero.skillSlots.elementAt(selectedIndex);
                                String text = ShopManager.buildTooltip(item, false, 1);
                                detailText = text;
                                lines = TextRenderer.wrapText(text, '|', 144);
                            }
                            break;
                        case 4:
                        case 5:
                            if (GameController.confirmOpen) {
                                GameController.confirmOpen = false;
                                break;
                            }
                            // Confirm opens the unequip popup for the selected slot.
                            openItemMenu();
                            break;
                        case 6:
                            if (!GameController.confirmOpen && hasSelection) {
                                hasSelection = false;
                            }
                            break;
                        default:
                            break;
                    }
                }
                return;
            case 1:
                switch (key) {
                    case 0:
                    case 3:
                        if (!GameController.confirmOpen) {
                            if (inSubMenu) {
                                subIndex--;
                                if (subIndex < 0) {
                                    subIndex = subMenuIds.length - 1;
                                }
                            } else {
                                // Skill cursor wraps over the six skills; with the popup open the
                                // same keys move subIndex instead. The skill text is rebuilt after
                                // each move.
                                selectedIndex--;
                                if (selectedIndex < 0) {
                                    selectedIndex = 5;
                                }
                            }
                            showSkillInfo(selectedIndex);
                        }
                        break;
                    case 1:
                    case 2:
                        if (!GameController.confirmOpen) {
                            if (inSubMenu) {
                                subIndex++;
                                if (subIndex >= subMenuIds.length) {
                                    subIndex = 0;
                                }
                            } else {
                                selectedIndex++;
                                if (selectedIndex > 5) {
                                    selectedIndex = 0;
                                }
                            }
                            showSkillInfo(selectedIndex);
                        }
                        break;
                    // Only key 4 acts here. An open confirm is closed first; with the popup open,
                    // its chosen action runs and the popup closes.
                    case 4: {
                        if (GameController.confirmOpen) {
                            GameController.confirmOpen = false;
                            break;
                        }
                        if (inSubMenu) {
                            inSubMenu = false;
                            switch (subMenuIds[subIndex]) {
                                case 6:
                                    inSubMenu = false;
                                    break;
                                case 12: {
                                    // Level 3 is the cap, so a skill at 3 or more is refused
                                    // before any cost is taken.
                                    if (Hero.equipSlots[selectedIndex] >= 3) {
                                        GameController.showConfirm("\u5df2\u8fbe\u5230\u7b49\u7ea7\u4e0a\u9650\uff01");
                                        return;
                                    }
                                    // Example: skill 2 at level 1 costs upgradeCosts[2][1] = 2500
                                    // souls; with 3000 souls the player keeps 500 and the skill
                                    // reaches level 2.
                                    int cost = getUpgradeCost(selectedIndex);
                                    if (Hero.souls >= cost) {
                                        Hero.souls -= cost;
                                        Hero.equipSlots[selectedIndex]++;
                                        GameController.showConfirm("\u5347\u7ea7\u6210\u529f\uff01");
                                        showSkillInfo(selectedIndex);
                                        return;
                                    }
                                    GameController.showConfirm("\u9b42\u4e2a\u6570\u4e0d\u591f\uff01");
                                    return;
                                }
                                default:
                                    break;
                            }
                            break;
                        }
                        byte level = Hero.equipSlots[selectedIndex];
                        inSubMenu = false;
                        // Skill slot 5 has no upgrade. When it is still locked, confirm only
                        // points the player to the purchase list.
                        if (selectedIndex == 5) {
                            if (level < 0) {
                                GameController.showConfirm("\u6b64\u529f\u80fd\u9700\u8981\u5230\u5546\u57ce\u8d2d\u4e70");
                            }
                            break;
                        }
                        // A learned skill (level 0 or more) opens the upgrade and cancel popup; a
                        // locked one does nothing.
                        if (level >= 0) {
                            subIndex = 0;
                            subMenuIds = new int[]{12, 6};
                            inSubMenu = true;
                        }
                        break;
                    }
                    case 6:
                        if (!GameController.confirmOpen) {
                            if (inSubMenu) {
                                inSubMenu = false;
                            } else {
                                hasSelection = false;
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                switch (key) {
                    case 0:
                        // Up is ignored while a confirm or the auto-use box is open.
                        if (GameController.confirmOpen || inAutoUseDialog) {
                            break dispatch;
                        }
                        if (inSubMenu) {
                            if (!inputEnabled) {
                                return;
                            }
                            subIndex--;
                            if (subIndex < 0) {
                                subIndex = subMenuIds.length - 1;
                            }
                            break;
                        }
                        if (selectedIndex != -1) {
                            // Up from the first grid row jumps to the top row, slot 0. While the
                            // enchant picker runs, the cursor stays in the grid.
                            if (selectedIndex - gridColumns < 0 && !enchantPending) {
                                selectedIndex = -1;
                                topSlot = 0;
                            }
                            if (selectedIndex - gridColumns >= 0) {
                                selectedIndex -= gridColumns;
                            }
                        }
                        break;
                    case 1:
                        if (GameController.confirmOpen) {
                            return;
                        }
                        // In the auto-use box, right adds 10 percent up to 90.
                        if (inAutoUseDialog) {
                            quantity += 10;
                            if (quantity > 90) {
                                quantity = 90;
                            }
                            break dispatch;
                        }
                        if (!inSubMenu) {
                            if (selectedIndex == -1) {
                                // On the top row, right stops at quick slot 3.
                                if (topSlot < 3) {
                                    topSlot++;
                                }
                                break;
                            }
                            if (selectedIndex < Hero.inventoryList.size() - 1) {
                                selectedIndex++;
                            }
                        }
                        break;
                    case 2:
                        if (GameController.confirmOpen || inAutoUseDialog) {
                            break dispatch;
                        }
                        if (inSubMenu) {
                            if (!inputEnabled) {
                                return;
                            }
                            subIndex++;
                            if (subIndex >= subMenuIds.length) {
                                subIndex = 0;
                            }
                            break;
                        }
                        // Down from the top row enters the grid at item 0 if the inventory has any
                        // items.
                        if (selectedIndex == -1) {
                            if (Hero.inventoryList.size() > 0) {
                                selectedIndex = 0;
                                topSlot = -1;
                            }
                            break;
                        }
                        // Down a row clamps to the last item rather than wrapping.
                        selectedIndex += gridColumns;
                        if (selectedIndex >= Hero.inventoryList.size()) {
                            selectedIndex = Hero.inventoryList.size() - 1;
                        }
                        break;
                    case 3:
                        if (GameController.confirmOpen) {
                            return;
                        }
                        // Left removes 10 percent, down to 0.
                        if (inAutoUseDialog) {
                            quantity -= 10;
                            if (quantity < 0) {
                                quantity = 0;
                            }
                            break dispatch;
                        }
                        if (!inSubMenu) {
                            if (selectedIndex == -1) {
                                if (topSlot > 0) {
                                    topSlot--;
                                }
                                break;
                            }
                            if (selectedIndex > 0) {
                                selectedIndex--;
                            }
                        }
                        break;
                    case 4:
                        if (GameController.confirmOpen) {
                            GameController.confirmOpen = false;
                            // Confirming the cost prompt runs the upgrade; when it fails,
                            // ShopManager reports a shortage, and the tooltip is rebuilt either
                            // way.
                            if (upgradeConfirm) {
                                upgradeConfirm = false;
                                GameController.choiceActive = false;
                                int[] item = (int[]) Hero.inventoryList.elementAt(selectedIndex);
                                if (!ShopManager.upgradeEquipment(item)) {
                                    GameController.showConfirm("\u9b42\u5492\u4e0d\u591f\uff01");
                                }
                                refreshItemInfo();
                            }
                            break dispatch;
                        }
                        if (inAutoUseDialog) {
                            inAutoUseDialog = false;
                            // The box opens only for quick slots 2 and 3, so topSlot - 2 selects
                            // percent 0 or 1.
                            autoUsePercents[topSlot - 2] = (byte) quantity;
                            if (Hero.hasAutoHeal) {
                                Hero.hasAutoHeal = false;
                            }
                            break dispatch;
                        }
                        if (enchantPending) {
                            // Returns to the rows saved when the picker opened.
                            scrollRow = savedScrollRow;
                            if (tryEnchant()) {
                                // Removing the seal shifts later items down one. Example: target
                                // at 5 and seal at 2 puts the target at 4, which is pendingIndex -
                                // 1.
                                if (selectedIndex < pendingIndex) {
                                    selectedIndex = pendingIndex - 1;
                                } else {
                                    selectedIndex = pendingIndex;
                                }
                                enchantPending = false;
                                frameSprite.applyAnim(0);
                            }
                            refreshItemInfo();
                            break dispatch;
                        }
                        // Without a popup, confirm opens the grid item's action popup, or the
                        // quick-slot popup on the top row.
                        if (!inSubMenu) {
                            if (selectedIndex != -1) {
                                openItemMenu();
                                break;
                            }
                            if (topSlot != -1) {
                                openQuickMenu();
                            }
                            break;
                        }
                        if (selectedIndex != -1) {
                            // Saves the item index before the action so enchanting and the cursor
                            // fix-up can find it.
                            pendingIndex = selectedIndex;
                            executeAction();
                            break;
                        }
                        if (topSlot != -1) {
                            inSubMenu = false;
                            switch (subMenuIds[subIndex]) {
                                case 14:
                                    // The only quick-slot action besides cancel, id 14, opens the
                                    // auto-use box at the slot's current percent.
                                    inAutoUseDialog = true;
                                    quantity = autoUsePercents[topSlot - 2];
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 5:
                        if (GameController.confirmOpen) {
                            GameController.confirmOpen = false;
                            if (upgradeConfirm) {
                                upgradeConfirm = false;
                                GameController.choiceActive = false;
                                int[] item = (int[]) Hero.inventoryList.elementAt(selectedIndex);
                                if (!ShopManager.upgradeEquipment(item)) {
                                    GameController.showConfirm("\u9b42\u5492\u4e0d\u591f\uff01");
                                }
                                refreshItemInfo();
                            }
                            break dispatch;
                        }
                        if (enchantPending) {
                            scrollRow = savedScrollRow;
                            if (tryEnchant()) {
                                if (selectedIndex < pendingIndex) {
                                    selectedIndex = pendingIndex - 1;
                                } else {
                                    selectedIndex = pendingIndex;
                                }
                                enchantPending = false;
                                frameSprite.applyAnim(0);
                            }
                            refreshItemInfo();
                            break dispatch;
                        }
                        // Key 5 with no popup open and pendingIndex not -1 sorts the inventory and
                        // sends the cursor to the first cell.
                        if (!inSubMenu && pendingIndex != -1) {
                            ShopManager.sortInventory();
                            selectedIndex = 0;
                            scrollRow = 0;
                            topSlot = -1;
                            break;
                        }
                        if (selectedIndex == -1) {
                            break;
                        }
                        pendingIndex = selectedIndex;
                        executeAction();
                        break;
                    case 6:
                        if (GameController.confirmOpen) {
                            upgradeConfirm = false;
                            GameController.confirmOpen = false;
                            GameController.choiceActive = false;
                            break dispatch;
                        }
                        if (inAutoUseDialog) {
                            inAutoUseDialog = false;
                            break dispatch;
                        }
                        // Cancelling the enchant picker puts the cursor back on the target and
                        // restores the scroll.
                        if (enchantPending) {
                            scrollRow = savedScrollRow;
                            selectedIndex = pendingIndex;
                            enchantPending = false;
                            frameSprite.applyAnim(0);
                            refreshItemInfo();
                            return;
                        }
                        if (inSubMenu) {
                            // While inputEnabled is false, the popup cannot be closed.
                            if (inputEnabled) {
                                inSubMenu = false;
                                break;
                            }
                            return;
                        }
                        // Back with no layer open leaves the grid and resets cursor, scroll and
                        // tooltip.
                        if (hasSelection) {
                            hasSelection = false;
                            lines = null;
                            detailText = null;
                            scrollRow = 0;
                            selectedIndex = 0;
                            topSlot = -1;
                        }
                        break;
                    default:
                        break;
                }
                // After any key, the top row refreshes its slot text. A grid cursor is kept in
                // view one row at a time, with visibleCells 24 from the last bag paint; for
                // example, selectedIndex 24 with scrollRow 0 exceeds 0 + 23, so scrollRow becomes
                // 1.
                if (selectedIndex == -1) {
                    refreshTopSlotInfo();
                    break;
                }
                if (selectedIndex < scrollRow * gridColumns) {
                    scrollRow--;
                }
                if (selectedIndex > scrollRow * gridColumns + visibleCells - 1) {
                    scrollRow++;
                }
                refreshItemInfo();
                return;
            case 3:
                switch (key) {
                    case 0:
                        // In the quest list, up and down wrap and keep a pageSize window. Movement
                        // is blocked while a confirm or the detail view is open.
                        if (!GameController.confirmOpen && questState != 1) {
                            selectedIndex--;
                            if (selectedIndex < 0) {
                                selectedIndex = Hero.pendingWalkList.size() - 1;
                            }
                            if (selectedIndex < listOffset) {
                                listOffset = selectedIndex;
                            }
                            if (selectedIndex >= listOffset + pageSize) {
                                listOffset = selectedIndex - (pageSize - 1);
                            }
                            refreshTaskInfo();
                        }
                        break;
                    case 2:
                        if (!GameController.confirmOpen && questState != 1) {
                            selectedIndex++;
                            if (selectedIndex >= Hero.pendingWalkList.size()) {
                                selectedIndex = 0;
                            }
                            if (selectedIndex < listOffset) {
                                listOffset = selectedIndex;
                            }
                            if (selectedIndex >= listOffset + pageSize) {
                                listOffset = selectedIndex - (pageSize - 1);
                            }
                            refreshTaskInfo();
                        }
                        break;
                    case 4:
                        if (GameController.confirmOpen) {
                            // Key 4 closes the abandon confirm without acting on it.
                            if (discardConfirm) {
                                GameController.confirmOpen = false;
                                discardConfirm = false;
                                GameController.choiceActive = false;
                            }
                            break;
                        }
                        // Key 4 or 5 on the list opens the quest details with backdrop animation
                        // 7; key 4 in the details returns to the list (animation 3).
                        if (questState == 0) {
                            questState = 1;
                            showTaskDetail(((int[]) Hero.pendingWalkList.elementAt(selectedIndex))[0]);
                            backdrop.applyAnim(7);
                            break;
                        }
                        if (questState == 1) {
                            questState = 0;
                            backdrop.applyAnim(3);
                            refreshTaskInfo();
                        }
                        break;
                    case 5:
                        if (GameController.confirmOpen) {
                            GameController.confirmOpen = false;
                            GameController.choiceActive = false;
                            // Confirming the abandon removes the quest's collect target, the item
                            // id and count held in record fields 10 and 11. It then drops the
                            // quest and returns to the list.
                            if (discardConfirm) {
                                int[] task = (int[]) Hero.pendingWalkList.elementAt(selectedIndex);
                                DataRecord record = GameScreen.subScreen.sceneData.getRecord(13, task[0]);
                                ShopManager.consumeItem(record.getInt(10), record.getInt(11));
                                Hero.pendingWalkList.removeElementAt(selectedIndex);
                                questState = 0;
                                backdrop.applyAnim(3);
                                refreshTaskInfo();
                                discardConfirm = false;
                            }
                            break;
                        }
                        if (questState == 0) {
                            questState = 1;
                            showTaskDetail(((int[]) Hero.pendingWalkList.elementAt(selectedIndex))[0]);
                            backdrop.applyAnim(7);
                            break;
                        }
                        if (questState == 1) {
                            int[] task = (int[]) Hero.pendingWalkList.elementAt(selectedIndex);
                            DataRecord record = GameScreen.subScreen.sceneData.getRecord(13, task[0]);
                            // Record field 0 is the quest type; type 0 quests cannot be abandoned,
                            // and the player gets a message instead.
                            if (record.getInt(0) != 0) {
                                GameController.showConfirm("\u662f\u5426\u786e\u5b9a\u653e\u5f03\u4efb\u52a1\uff1f");
                                GameController.choiceActive = true;
                                discardConfirm = true;
                                break;
                            }
                            GameController.showConfirm("\u5267\u60c5\u4efb\u52a1\u65e0\u6cd5\u653e\u5f03");
                        }
                        break;
                    case 6:
                        if (GameController.confirmOpen) {
                            GameController.choiceActive = false;
                            discardConfirm = false;
                            GameController.confirmOpen = false;
                            break;
                        }
                        if (questState == 1) {
                            questState = 0;
                            backdrop.applyAnim(3);
                            refreshTaskInfo();
                            break;
                        }
                        if (hasSelection) {
                            hasSelection = false;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 4:
                switch (key) {
                    case 0:
                        // Up and down jump a full row of pageSize icons, and the last achievement
                        // is the limit. For example, down from 10 gives 16, clamped to 14.
                        if (selectedIndex - pageSize >= 0) {
                            selectedIndex -= pageSize;
                        }
                        break;
                    case 1:
                        if (++selectedIndex >= achieveUnlocked.length) {
                            selectedIndex = achieveUnlocked.length - 1;
                        }
                        break;
                    case 2:
                        selectedIndex += pageSize;
                        if (selectedIndex >= achieveUnlocked.length) {
                            selectedIndex = achieveUnlocked.length - 1;
                        }
                        break;
                    case 3:
                        if (--selectedIndex < 0) {
                            selectedIndex = 0;
                        }
                        break;
                    case 6:
                        if (hasSelection) {
                            hasSelection = false;
                        }
                        break;
                    default:
                        break;
                }
                // Rebuilds the detail text after every key, including back.
                buildAchievementText();
                return;
            case 5:
                // Help and settings, when open, take every key in the system tab.
                if (showHelp) {
                    handleInfoPanel();
                    return;
                }
                if (showOptions) {
                    handleOptions(key);
                    return;
                }
                // Top level of the system list; the slot list for saving or loading is handled
                // after this block.
                if (!saveMode && !storyMode) {
                    switch (key) {
                        case 0:
                            if (!GameController.confirmOpen) {
                                selectedIndex--;
                                if (selectedIndex < 0) {
                                    selectedIndex = GameText.MENU_ITEMS.length - 1;
                                }
                                titleSprite.applyAnim(selectedIndex);
                                return;
                            }
                            break;
                        case 2:
                            if (!GameController.confirmOpen) {
                                selectedIndex++;
                                if (selectedIndex > GameText.MENU_ITEMS.length - 1) {
                                    selectedIndex = 0;
                                }
                                titleSprite.applyAnim(selectedIndex);
                                return;
                            }
                            break;
                        case 4:
                        case 5:
                            // An open confirm here can only be the quit question from entry 5.
                            // Confirming it unloads the game, frees the menu and returns to the
                            // title with main.mid playing.
                            if (GameController.confirmOpen) {
                                GameController.confirmOpen = false;
                                GameController.choiceActive = false;
                                GameScreen.subScreen.releaseGame();
                                releaseAll();
                                GameScreen.instance.changeScene(3);
                                SoundPlayer.play("main.mid", -1);
                                SoundPlayer.resume();
                                return;
                            }
                            switch (selectedIndex) {
                                case 0:
                                    // Entry 0 opens the purchase list only when
                                    // GameController.eventArgA is non-zero.
                                    if (GameController.eventArgA == 0) {
                                        GameController.showText("\u4f53\u9a8c\u5173\u6682\u65e0\u6cd5\u4f7f\u7528");
                                        return;
                                    }
                                    // Passing through state 5 runs the bag's exit branch before
                                    // state 19 is entered. pendingState 19 is also recorded for
                                    // loadStep(90).
                                    GameScreen.subScreen.menuShowing = false;
                                    setState((byte) 5);
                                    pendingState = 19;
                                    setState((byte) 19);
                                    return;
                                case 1:
                                    showHelp = true;
                                    openHelp();
                                    return;
                                case 2:
                                    showOptions = true;
                                    // The old backdrop is freed because initSettings loads its
                                    // own.
                                    backdrop = releaseSprite(backdrop);
                                    initSettings();
                                    return;
                                case 3:
                                    // Loading is refused during a trial and while
                                    // GameScreen.defaultParam is 80 or 77; saving also needs
                                    // GameController.saveAllowed.
                                    if (!UnitAi.trialActive && GameScreen.defaultParam != 80
                                            && GameScreen.defaultParam != 77) {
                                        storyMode = true;
                                        titleSprite = releaseSprite(titleSprite);
                                        titleSprite = loadMenuSprite((short) 60);
                                        // The slot list opens on slot 1. Backdrop animation 6 is
                                        // the slot view, and the soundIcon overlay shows animation
                                        // 0 when loading and 1 when saving.
                                        selectedIndex = 1;
                                        loadSaveSlots();
                                        if (soundIcon != null) {
                                            soundIcon.applyAnim(0);
                                        }
                                        backdrop.applyAnim(6);
                                        return;
                                    }
                                    GameController.showText("\u4f53\u9a8c\u5173\u6682\u65e0\u6cd5\u4f7f\u7528");
                                    return;
                                case 4:
                                    if (!UnitAi.trialActive && GameScreen.defaultParam != 80
                                            && GameScreen.defaultParam != 77 && GameController.saveAllowed) {
                                        titleSprite = releaseSprite(titleSprite);
                                        titleSprite = loadMenuSprite((short) 60);
                                        selectedIndex = 1;
                                        saveMode = true;
                                        loadSaveSlots();
                                        if (soundIcon != null) {
                                            soundIcon.applyAnim(1);
                                        }
                                        backdrop.applyAnim(6);
                                        return;
                                    }
                                    GameController.showText("\u4f53\u9a8c\u5173\u6682\u65e0\u6cd5\u4f7f\u7528");
                                    return;
                                case 5:
                                    GameController.showConfirm("\u786e\u5b9a\u9000\u51fa\u5f53\u524d\u6e38\u620f\uff1f");
                                    GameController.choiceActive = true;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 6:
                            if (GameController.confirmOpen) {
                                GameController.confirmOpen = false;
                                GameController.choiceActive = false;
                                return;
                            }
                            if (hasSelection) {
                                hasSelection = false;
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                switch (key) {
                    case 0:
                        // In load mode the cursor stops at slot 0; in save mode it stops at slot
                        // 1, so slot 0 cannot be chosen for saving.
                        selectedIndex--;
                        if (storyMode) {
                            if (selectedIndex < 0) {
                                selectedIndex = 0;
                            }
                            break;
                        }
                        if (selectedIndex <= 0) {
                            selectedIndex = 1;
                        }
                        break;
                    case 2:
                        selectedIndex++;
                        if (selectedIndex > 2) {
                            selectedIndex = 2;
                        }
                        break;
                    case 4:
                    case 5:
                        if (saveMode) {
                            // Saving over an occupied slot asks first. The second confirm reaches
                            // the branch below, which saves without asking.
                            if (!overwriteConfirm) {
                                if (saveSlots[selectedIndex][0] != 0) {
                                    overwriteConfirm = true;
                                    GameController.showConfirm("\u662f\u5426\u8986\u76d6\u5b58\u6863\uff1f");
                                    GameController.choiceActive = true;
                                    break;
                                }
                                if (GameController.saveGame(selectedIndex)) {
                                    GameController.showText("\u4fdd\u5b58\u6210\u529f");
                                    loadSaveSlots();
                                } else {
                                    GameController.showText("\u4fdd\u5b58\u5931\u8d25");
                                }
                                overwriteConfirm = false;
                                GameController.confirmOpen = false;
                                GameController.choiceActive = false;
                                break;
                            }
                            if (GameController.saveGame(selectedIndex)) {
                                GameController.showText("\u4fdd\u5b58\u6210\u529f");
                                loadSaveSlots();
                            } else {
                                GameController.showText("\u4fdd\u5b58\u5931\u8d25");
                            }
                            overwriteConfirm = false;
                            GameController.confirmOpen = false;
                            GameController.choiceActive = false;
                            break;
                        }
                        // Loading works only on an occupied slot and leaves both slot modes first.
                        if (storyMode && saveSlots[selectedIndex][0] != 0) {
                            saveMode = false;
                            storyMode = false;
                            GameController.loadGame(selectedIndex);
                        }
                        break;
                    case 6:
                        if (overwriteConfirm) {
                            overwriteConfirm = false;
                            GameController.confirmOpen = false;
                            GameController.choiceActive = false;
                            break;
                        }
                        // Back reloads the system list sprite. The cursor returns to entry 4 after
                        // saving and entry 3 after loading, with the title animation set the same
                        // way.
                        titleSprite = releaseSprite(titleSprite);
                        titleSprite = loadMenuSprite((short) 20);
                        if (saveMode) {
                            selectedIndex = 3;
                            titleSprite.applyAnim(4);
                        }
                        if (storyMode) {
                            selectedIndex = 2;
                            titleSprite.applyAnim(3);
                        }
                        selectedIndex = 3;
                        if (saveMode) {
                            selectedIndex = 4;
                        }
                        saveMode = false;
                        storyMode = false;
                        backdrop.applyAnim(5);
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Rebuilds the three slot summaries. Slots without a saved record stay all zero, which
     * paintSaveSlots and the handlers read as empty.
     */
    private void loadSaveSlots() {
        saveSlots = new int[3][7];
        for (int i = 0; i < saveSlots.length; i++) {
            if (GameController.hasRecord("saveData" + i)) {
                saveSlots[i] = GameController.readSaveInfo(i);
            }
        }
    }

    /**
     * Joins the name, points, condition and reward of the selected achievement with '|' and wraps
     * them to 167 pixels.
     */
    private void buildAchievementText() {
        String text = "" + "\u6210\u5c31\u540d\uff1a" + achievementNames[selectedIndex] + "|";
        text = text + "\u6210\u5c31\u70b9\u6570\uff1a" + achievePoints[selectedIndex] + "|";
        text = text + "\u6210\u5c31\u6761\u4ef6\uff1a" + achievementConditions[selectedIndex] + "|";
        achieveLines = TextRenderer.wrapText(text + "\u6210\u5c31\u5956\u52b1\uff1a" + achievementRewards[selectedIndex],
                '|', 167);
    }

    /**
     * Rebuilds the tooltip for the highlighted top-row slot and clears it first, so an empty slot
     * shows no text.
     */
    public final void refreshTopSlotInfo() {
        scrollTimer = 0;
        textOffset = 0;
        lines = null;
        detailText = null;
        if (topSlot <= 1 && topSlot >= 0) {
            if (specialItemIds[topSlot] == -1) {
                return;
            }
            // Special slots read their name and description from table 10.
            DataRecord record = GameScreen.subScreen.sceneData.getRecord(10, specialItemIds[topSlot]);
            String text = record.getText(0) + "|" + record.getText(1);
            detailText = text;
            lines = TextRenderer.wrapText(text, '|', wrapWidth);
            return;
        }
        if (topSlot > 1 && topSlot <= 3) {
            // Shift binds looser than subtraction, so this is (topSlot - 2) << 1: topSlot 3 reads
            // quickSlots[2].
            if (quickSlots[topSlot - 2 << 1] == -1) {
                return;
            }
            DataRecord item = GameScreen.subScreen.sceneData.getRecord(9, quickSlots[topSlot - 2 << 1]).getChild(0);
            lines = TextRenderer.wrapText(item.getText(0) + "|" + item.getText(1), '|', wrapWidth);
        }
    }

    /**
     * Rebuilds the tooltip for the inventory item under the cursor; an empty inventory clears it
     * instead.
     */
    public final void refreshItemInfo() {
        scrollTimer = 0;
        textOffset = 0;
        if (Hero.inventoryList.size() == 0) {
            lines = null;
            detailText = null;
            return;
        }
        int[] item = (int[]) Hero.inventoryList.elementAt(selectedIndex);
        String text = ShopManager.buildTooltip(item, false, 0);
        detailText = text;
        lines = TextRenderer.wrapText(text, '|', wrapWidth);
    }

    /**
     * Rebuilds the quest text after a move or removal, clamping the cursor to the shortened list.
     * An empty list leaves the tab.
     */
    private void refreshTaskInfo() {
        scrollTimer = 0;
        textOffset = 0;
        if (Hero.pendingWalkList.size() == 0) {
            lines = null;
            detailText = null;
            hasSelection = false;
            return;
        }
        if (selectedIndex >= Hero.pendingWalkList.size()) {
            selectedIndex = Hero.pendingWalkList.size() - 1;
        }
        int[] task = (int[]) Hero.pendingWalkList.elementAt(selectedIndex);
        DataRecord record = GameScreen.subScreen.sceneData.getRecord(13, task[0]);
        detailLines = TextRenderer.wrapText(record.getText(8), '|', 195);
    }

    /**
     * Builds the quest header and background text; the level comes from field 16 in hard mode and
     * field 12 otherwise.
     */
    private void showTaskDetail(int taskId) {
        scrollTimer = 0;
        textOffset = 0;
        DataRecord record = GameScreen.subScreen.sceneData.getRecord(13, taskId);
        String text = "" + "\u4efb\u52a1\u540d\uff1a" + record.getText(1) + "|";
        if (GameController.hardMode) {
            text = text + "\u4efb\u52a1\u7b49\u7ea7\uff1a" + record.getInt(16) + "|";
        } else {
            text = text + "\u4efb\u52a1\u7b49\u7ea7\uff1a" + record.getInt(12) + "|";
        }
        detailLines = TextRenderer.wrapText(text + "\u4efb\u52a1\u80cc\u666f\uff1a" + record.getText(8), '|', 172);
    }

    /**
     * Like refreshItemInfo but wrapped to the shop's width, and an empty inventory leaves the old
     * text in place.
     */
    private void refreshSellInfo() {
        scrollTimer = 0;
        textOffset = 0;
        if (Hero.inventoryList.size() == 0) {
            return;
        }
        int[] item = (int[]) Hero.inventoryList.elementAt(selectedIndex);
        String text = ShopManager.buildTooltip(item, false, 0);
        detailText = text;
        lines = TextRenderer.wrapText(text, '|', 194);
    }

    /**
     * The true flag asks ShopManager.buildTooltip for the shop form of the tooltip.
     */
    private void refreshShopInfo() {
        textOffset = 0;
        int[] item = (int[]) ShopManager.shopItems.elementAt(selectedIndex);
        String text = ShopManager.buildTooltip(item, true, 0);
        detailText = text;
        lines = TextRenderer.wrapText(text, '|', 194);
    }

    // enchants the item chosen earlier with the soul seal under the cursor
    private boolean tryEnchant() {
        int[] seal = (int[]) Hero.inventoryList.elementAt(selectedIndex);
        int[] target = (int[]) Hero.inventoryList.elementAt(pendingIndex);
        // Only type 2 items act as seals; any other cell leaves the inventory unchanged and the
        // picker stays open.
        if (seal[1] != 2) {
            return false;
        }
        if (ShopManager.applyReforge(target, seal)) {
            // The target is written back before the seal is removed, while pendingIndex still
            // points at it.
            Hero.inventoryList.setElementAt(target, pendingIndex);
            Hero.inventoryList.removeElementAt(selectedIndex);
            return true;
        }
        return false;
    }

    /**
     * Sums every type 3 inventory stack matching each quick slot's id; for example, stacks of 5
     * and 3 give a count of 8.
     */
    public final void updateQuickCounts() {
        for (int i = 0; i < quickSlots.length; i += 2) {
            if (quickSlots[i] != -1) {
                short id = quickSlots[i];
                int total = 0;
                for (int j = 0; j < Hero.inventoryList.size(); j++) {
                    int[] item = (int[]) Hero.inventoryList.elementAt(j);
                    if (item[1] == 3 && item[2] == id) {
                        total += item[0];
                    }
                }
                quickSlots[i + 1] = (short) total;
            }
        }
    }

    /**
     * Applies a potion record's two effect triples (kind, mode, amount) read from fields 1 to 6.
     * Kind 0 heals HP and kind 1 MP; mode 0 is a flat amount and any other mode a percent of the
     * maximum.
     */
    private static void useConsumable(int id) {
        DataRecord record = GameScreen.subScreen.sceneData.getRecord(9, id);
        int[] effects = GameTables.readProps(record, 1, 6);
        for (int i = 0; i < 2; i++) {
            if (effects[i * 3] != -1) {
                boolean flat = effects[i * 3 + 1] == 0;
                int amount = effects[i * 3 + 2];
                switch (effects[i * 3]) {
                    case 0:
                        if (flat) {
                            // Unlocked achievement 10 adds a tenth to flat heals, for example 200
                            // becomes 220.
                            if (achieveUnlocked[10] == 1) {
                                amount += amount / 10;
                            }
                            Hero.healHp(amount);
                            break;
                        }
                        // For percent heals the bonus is 10 points, for example 30 percent becomes
                        // 40 percent of hpMax.
                        if (achieveUnlocked[10] == 1) {
                            amount += 10;
                        }
                        Hero.healHp(amount * Hero.hpMax / 100);
                        break;
                    case 1:
                        if (flat) {
                            if (achieveUnlocked[10] == 1) {
                                amount += amount / 10;
                            }
                            Hero.healMp(amount);
                            break;
                        }
                        if (achieveUnlocked[10] == 1) {
                            amount += 10;
                        }
                        Hero.healMp(amount * Hero.mpMax / 100);
                        break;
                    default:
                        break;
                }
            }
        }
        // Every use is counted, and from 1000 uses on, Hero.useItemSlot(10) is called, the same
        // index this method checks in achieveUnlocked.
        if (++GameController.potionsUsed >= 1000) {
            Hero.useItemSlot(10);
        }
    }

    /**
     * Uses one potion from quick slot 0 or 1, removes one matching item from the inventory and
     * recounts the slots.
     */
    public final void useQuickSlot(int slot) {
        short id = quickSlots[slot << 1];
        useConsumable(id);
        DataRecord record = GameScreen.subScreen.sceneData.getRecord(9, id);
        ShopManager.consumeItem(record.getChild(0).getId(), 1);
        updateQuickCounts();
    }

    /**
     * Runs the chosen trade action. Stackable items (type 3) go to the quantity step; anything
     * else asks to confirm a single unit.
     */
    private void runTradeAction() {
        switch (subMenuIds[subIndex]) {
            case 6:
                inSubMenu = false;
                return;
            case 8: {
                int[] item = (int[]) ShopManager.shopItems.elementAt(selectedIndex);
                if (item[1] == 3) {
                    tradeStep = 1;
                    quantity = 1;
                    return;
                }
                tradeStep = 2;
                quantity = 1;
                showBuyPrompt();
                return;
            }
            case 9: {
                int[] item = (int[]) Hero.inventoryList.elementAt(selectedIndex);
                // Selling asks for a quantity only when a type 3 stack holds more than one item.
                if (item[1] == 3 && item[0] > 1) {
                    tradeStep = 1;
                    return;
                }
                tradeStep = 2;
                quantity = 1;
                showSellPrompt();
                break;
            }
            default:
                break;
        }
    }

    // reads the weapon slot; fails when the equipment list is empty
    public final void checkWeapon() {
        Hero.skillSlots.elementAt(0);
    }

    /**
     * When all four equipment slots are occupied, calls Hero.useItemSlot(6).
     */
    private static void checkFullEquip() {
        for (int i = 0; i < Hero.skillSlots.size(); i++) {
            int[] item = (int[]) Hero.skillSlots.elementAt(i);
            if (item[0] == -1) {
                return;
            }
        }
        Hero.useItemSlot(6);
    }

    /**
     * Runs the chosen bag action on the selected item, then clamps the cursor, recalculates stats
     * and deselects when the inventory is empty. Outside the items tab, item is a two-element
     * placeholder.
     */
    private void executeAction() {
        inSubMenu = false;
        int[] item = new int[2];
        if (selectedTab == 2) {
            item = (int[]) Hero.inventoryList.elementAt(selectedIndex);
        }
        switch (subMenuIds[subIndex]) {
            case 0: {
                if (!fullVersion) {
                    GameController.showConfirm("\u4f53\u9a8c\u6a21\u5f0f\u65e0\u6cd5\u64cd\u4f5c");
                    return;
                }
                // Equipping swaps: an empty slot takes the item out of the inventory, and an
                // occupied slot puts the worn item in the inventory cell the new one came from.
                // Actions 0, 1, 10 and 11 fill slots 0, 3, 1 and 2.
                int[] worn = (int[]) Hero.skillSlots.elementAt(0);
                if (worn[0] == -1) {
                    Hero.inventoryList.removeElementAt(selectedIndex);
                } else {
                    Hero.inventoryList.setElementAt(worn, selectedIndex);
                }
                Hero.skillSlots.setElementAt(item, 0);
                checkFullEquip();
                checkWeapon();
                break;
            }
            case 1: {
                if (!fullVersion) {
                    GameController.showConfirm("\u4f53\u9a8c\u6a21\u5f0f\u65e0\u6cd5\u64cd\u4f5c");
                    return;
                }
                int[] worn = (int[]) Hero.skillSlots.elementAt(3);
                if (worn[0] == -1) {
                    Hero.inventoryList.removeElementAt(selectedIndex);
                } else {
                    Hero.inventoryList.setElementAt(worn, selectedIndex);
                }
                Hero.skillSlots.setElementAt(item, 3);
                checkFullEquip();
                break;
            }
            case 2:
                // Starts the enchant picker: saves the scroll, shows frame animation 1, and keeps
                // the target index for tryEnchant.
                savedScrollRow = scrollRow;
                enchantPending = true;
                frameSprite.applyAnim(1);
                pendingIndex = selectedIndex;
                break;
            case 3: {
                int[] potion = (int[]) Hero.inventoryList.elementAt(selectedIndex);
                useConsumable(potion[2]);
                // Using a potion removes one from its stack and drops the stack when it runs out.
                potion[0]--;
                if (potion[0] <= 0) {
                    Hero.inventoryList.removeElementAt(selectedIndex);
                }
                updateQuickCounts();
                break;
            }
            case 4: {
                // Equipment level in item[4] is capped at 10. Below that, the cost from
                // GameTables.calcCost is shown and upgradeConfirm waits for the player's answer.
                if (item[4] >= 10) {
                    GameController.showConfirm("\u5df2\u8fbe\u5230\u7b49\u7ea7\u4e0a\u9650\uff01");
                    return;
                }
                GameController.showConfirm("\u5347\u7ea7\u9700\u6d88\u8017\u9b42\u5492" + GameTables.calcCost(item[4]) + "\u4e2a");
                GameController.choiceActive = true;
                upgradeConfirm = true;
                // Calls Hero.useItemSlot(12) when skills 0 to 4 are all at level 3 or higher and
                // skill 5 equals 1.
                boolean allMaxed = true;
                for (int i = 0; i < Hero.equipSlots.length; i++) {
                    if (i != 5 && Hero.equipSlots[i] < 3) {
                        allMaxed = false;
                        break;
                    }
                }
                if (Hero.equipSlots[5] != 1) {
                    allMaxed = false;
                }
                if (allMaxed) {
                    Hero.useItemSlot(12);
                }
                break;
            }
            case 5: {
                if (!fullVersion) {
                    GameController.showConfirm("\u4f53\u9a8c\u6a21\u5f0f\u65e0\u6cd5\u64cd\u4f5c");
                    return;
                }
                int[] worn = (int[]) Hero.skillSlots.elementAt(selectedIndex);
                // Unequipping appends the worn item to the inventory, marks the slot empty with
                // {-1, -1} and returns to slot browsing.
                Hero.inventoryList.addElement(worn);
                int[] empty = {-1, -1};
                Hero.skillSlots.setElementAt(empty, selectedIndex);
                hasSelection = false;
                if (selectedIndex == 0) {
                    checkWeapon();
                }
                break;
            }
            case 10: {
                if (!fullVersion) {
                    GameController.showConfirm("\u4f53\u9a8c\u6a21\u5f0f\u65e0\u6cd5\u64cd\u4f5c");
                    return;
                }
                int[] worn = (int[]) Hero.skillSlots.elementAt(1);
                if (worn[0] == -1) {
                    Hero.inventoryList.removeElementAt(selectedIndex);
                } else {
                    Hero.inventoryList.setElementAt(worn, selectedIndex);
                }
                Hero.skillSlots.setElementAt(item, 1);
                checkFullEquip();
                break;
            }
            case 11: {
                if (!fullVersion) {
                    GameController.showConfirm("\u4f53\u9a8c\u6a21\u5f0f\u65e0\u6cd5\u64cd\u4f5c");
                    return;
                }
                int[] worn = (int[]) Hero.skillSlots.elementAt(2);
                if (worn[0] == -1) {
                    Hero.inventoryList.removeElementAt(selectedIndex);
                } else {
                    Hero.inventoryList.setElementAt(worn, selectedIndex);
                }
                Hero.skillSlots.setElementAt(item, 2);
                checkFullEquip();
                break;
            }
            case 13: {
                int id = item[2];
                DataRecord record = GameScreen.subScreen.sceneData.getRecord(9, id);
                // Record field 1 chooses the quick slot: 0 fills the first pair and 1 the second.
                if (record.getInt(1) == 0) {
                    quickSlots[0] = (short) id;
                } else if (record.getInt(1) == 1) {
                    quickSlots[2] = (short) id;
                }
                updateQuickCounts();
                if (Hero.hasPotionSlot) {
                    Hero.hasPotionSlot = false;
                }
                break;
            }
            default:
                break;
        }
        // Keeps the cursor on an existing item after a removal; the empty case is fixed just
        // below.
        if (selectedIndex >= Hero.inventoryList.size() - 1) {
            selectedIndex = Hero.inventoryList.size() - 1;
        }
        GameTables.recalcStats();
        if (Hero.inventoryList.size() == 0) {
            hasSelection = false;
            selectedIndex = 0;
        }
    }

    /**
     * Opens the trade popup: sell and cancel in the sell view, buy and cancel otherwise. Type 5
     * items cannot be sold, so for them the popup stays closed.
     */
    private void openTradeMenu() {
        inSubMenu = true;
        subIndex = 0;
        if (inSellView) {
            int[] item = (int[]) Hero.inventoryList.elementAt(selectedIndex);
            if (item[1] == 5) {
                subMenuIds = null;
                inSubMenu = false;
                return;
            }
            subMenuIds = new int[]{9, 6};
            return;
        }
        subMenuIds = new int[]{8, 6};
    }

    /**
     * Only the quick slots (2 and 3) have a popup, offering auto-use settings and cancel.
     */
    public final void openQuickMenu() {
        if (topSlot == 2 || topSlot == 3) {
            inSubMenu = true;
            subIndex = 0;
            subMenuIds = new int[]{14, 6};
        }
    }

    /**
     * Chooses the popup for the selected item by its type in item[1]. Worn items (tab 0) of types
     * 0, 1, 6 and 7 get unequip instead of equip; type 5 gets no popup. Callers must be in tab 0
     * or tab 2.
     */
    public final void openItemMenu() {
        inSubMenu = true;
        subIndex = 0;
        int[] item = null;
        if (selectedTab == 0) {
            item = (int[]) Hero.skillSlots.elementAt(selectedIndex);
        } else if (selectedTab == 2) {
            item = (int[]) Hero.inventoryList.elementAt(selectedIndex);
        }
        switch (item[1]) {
            case 0:
                subMenuIds = new int[]{0, 2, 6};
                if (selectedTab == 0) {
                    subMenuIds = new int[]{5, 6};
                }
                break;
            case 1:
                subMenuIds = new int[]{1, 6};
                if (selectedTab == 0) {
                    subMenuIds = new int[]{5, 6};
                }
                break;
            case 2:
                subMenuIds = new int[]{4, 6};
                break;
            case 3:
                subMenuIds = new int[]{3, 13, 6};
                break;
            case 5:
                inSubMenu = false;
                break;
            case 6:
                subMenuIds = new int[]{10, 6};
                if (selectedTab == 0) {
                    subMenuIds = new int[]{5, 6};
                }
                break;
            case 7:
                subMenuIds = new int[]{11, 6};
                if (selectedTab == 0) {
                    subMenuIds = new int[]{5, 6};
                }
                break;
            default:
                break;
        }
    }

    /**
     * Tiles the 36-pixel overlay over the view with one extra row and column, so partial edges are
     * covered.
     */
    public final void paintBackground(Painter painter) {
        if (overlayTile == null) {
            overlayTile = GameController.createTile(36, 36, 0, 187);
        }
        for (int row = 0; row < GameView.viewHeight / 36 + 1; row++) {
            for (int col = 0; col < GameView.viewWidth / 36 + 1; col++) {
                Painter.drawImageAt(painter, overlayTile, col * overlayTile.getWidth(), row * overlayTile.getHeight(), 0);
            }
        }
    }

    /**
     * Paints the current pause state: the bag's door animation or active tab, the portal list, a
     * shop, the quest board or the purchase list.
     */
    public final void paintMenu(Painter painter) {
        switch (state) {
            case 4: {
                if (loading) {
                    slideOffset += 10;
                    int doorX = slideOffset;
                    // Example: frames 1 to 11 move the halves to x 10 to 110 and 230 to 130. Frame
                    // 12 reaches 120, clamps them to 121 and 119 and shows the loading text. Frame
                    // 13 reaches 130, ends loading and loads the bag sprites.
                    if (slideOffset >= 120) {
                        doorX = 121;
                    }
                    panelSprite.applyAnim(0);
                    panelSprite.draw(painter, doorX, 160, null);
                    panelSprite.applyAnim(1);
                    panelSprite.draw(painter, GameScreen.screenWidth - doorX, 160, null);
                    if (slideOffset >= 120) {
                        TextRenderer.drawString(painter, "loading...", 120, 160, -1, 17);
                    }
                    if (slideOffset >= 130) {
                        loading = false;
                        loadBagSprites();
                    }
                    break;
                }
                backdrop.draw(painter, 120, 160, null);
                switch (selectedTab) {
                    case 0: {
                        int attack = Hero.attack;
                        // Buff type 3 scales attack and type 2 scales defense by a percentage; for
                        // example, attack 80 with buffPower 125 shows 100.
                        if (Hero.buffType == 3) {
                            attack = attack * Hero.buffPower / 100;
                        }
                        int defense = Hero.defense;
                        if (Hero.buffType == 2) {
                            defense = defense * Hero.buffPower / 100;
                        }
                        GameScreen.drawNumber(painter, Hero.hpCurrent, 147, 126, 1, 0);
                        GameScreen.drawNumber(painter, Hero.hpMax, 163, 126, 0, 0);
                        GameScreen.drawNumber(painter, Hero.mpCurrent, 147, 152, 1, 1);
                        GameScreen.drawNumber(painter, Hero.mpMax, 163, 152, 0, 1);
                        GameScreen.drawNumber(painter, attack, 147, 175, 1, 0);
                        GameScreen.drawNumber(painter, defense, 147, 200, 1, 1);
                        GameScreen.drawNumber(painter, Hero.baseAttack, 147, 225, 1, 1);
                        GameScreen.drawNumber(painter, GameController.money, 135, 287, 0, 0);
                        GameScreen.drawNumber(painter, Hero.hpPotionCount, 47, 287, 0, 0);
                        GameScreen.drawNumber(painter, Hero.expToNextLevel - Hero.expCurrent, 123, 254, 0, 2);
                        GameScreen.drawLvNumbers(painter, Hero.level, 90, 84, 1);
                        int[][] slots = {{131, 63}, {209, 66}, {132, 106}, {209, 109}};
                        for (int i = 0; i < 4; i++) {
                            int[] item = (int[]) Hero.skillSlots.elementAt(i);
                            if (item[0] != -1) {
                                // Equipment icons come from field 2 of the item's table 10 record,
                                // indexed by item[3].
                                int icon = GameScreen.subScreen.sceneData.getRecord(10, item[3]).getInt(2);
                                itemIcon.applyAnim(icon);
                                itemIcon.draw(painter, slots[i][0], slots[i][1], null);
                            }
                        }
                        if (hasSelection) {
                            frameSprite.draw(painter, slots[selectedIndex][0], slots[selectedIndex][1], null);
                            if (overlayTile == null) {
                                overlayTile = GameController.createTile(36, 36, 0, 187);
                            }
                            // The backing panel uses last frame's line count. With detailRows 5,
                            // the clip is 90 pixels tall and 90 / 36 + 1 = 3 rows of tiles cover
                            // it.
                            short[] clip = {52, 150, 160, (short) (18 * detailRows)};
                            int rows = 18 * detailRows / 36 + 1;
                            for (int row = 0; row < rows; row++) {
                                for (int col = 0; col < 5; col++) {
                                    Painter.drawImageClipped(painter, overlayTile, 52 + col * 36, 150 + row * 36, 0, 0,
                                            36, 36, 0, clip);
                                }
                            }
                            // Stores this frame's line count for the next frame's panel size.
                            detailRows = GameScreen.drawRichText(painter, detailText, 52, 150, 160, null);
                        }
                        if (inSubMenu) {
                            paintActionMenu(painter, 107, 170);
                        }
                        drawOkBack(painter);
                        break;
                    }
                    case 1: {
                        bgLayer.draw(painter, 120, 160, null);
                        int[][] slots = {{120, 70}, {56, 118}, {186, 118}, {79, 195}, {161, 195}, {119, 141}};
                        skillIcon.applyAnim(0);
                        skillIcon.draw(painter, slots[0][0], slots[0][1], null);
                        for (int i = 0; i < 6; i++) {
                            // Learned skills show animation i and locked ones i + 6. Levels appear
                            // as level + 1, except for skill 5.
                            if (Hero.equipSlots[i] >= 0) {
                                skillIcon.applyAnim(i);
                            } else {
                                skillIcon.applyAnim(i + 6);
                            }
                            skillIcon.draw(painter, slots[i][0], slots[i][1], null);
                            if (Hero.equipSlots[i] >= 0 && i != 5) {
                                GameScreen.drawLittleNumbers(painter, Hero.equipSlots[i] + 1, slots[i][0] + 7, slots[i][1] + 5, 0);
                            }
                        }
                        if (hasSelection) {
                            frameSprite.setAnim(1);
                            frameSprite.draw(painter, slots[selectedIndex][0], slots[selectedIndex][1], null);
                            if (skillLines != null) {
                                drawScrollText(painter, skillLines, 22, 242, 194, 32);
                            }
                        }
                        if (inSubMenu) {
                            paintActionMenu(painter, 139, 140);
                        }
                        GameScreen.drawNumber(painter, Hero.souls, 91, 281, 0, 0);
                        drawOkBack(painter);
                        break;
                    }
                    case 2: {
                        // gridTop changes from 96 to 97 once the scroll bar appears; the enchant
                        // banner uses it.
                        int gridTop = 96;
                        gridColumns = 6;
                        visibleCells = 30;
                        int[][] slots = {{32, 64}, {66, 64}, {134, 64}, {202, 64}};
                        for (int i = 0; i < specialItemIds.length; i++) {
                            if (specialItemIds[i] != -1) {
                                int icon = GameScreen.subScreen.sceneData.getRecord(10, specialItemIds[i]).getInt(2);
                                itemIcon.applyAnim(icon);
                                itemIcon.draw(painter, slots[i][0], slots[i][1], null);
                            }
                        }
                        // The HP potion count is drawn on special slot 1 only when that slot is
                        // filled.
                        if (specialItemIds[1] != -1 && Hero.hpPotionCount > 0) {
                            GameScreen.drawLittleNumbers(painter, Hero.hpPotionCount, 78, 69, 1);
                        }
                        // Quick pair i is drawn in top slot i / 2 + 2, with its count beside the
                        // icon.
                        for (int i = 0; i < quickSlots.length; i += 2) {
                            if (quickSlots[i] != -1) {
                                int icon = GameScreen.subScreen.sceneData.getRecord(9, quickSlots[i]).getChild(0).getInt(2);
                                itemIcon.applyAnim(icon);
                                itemIcon.draw(painter, slots[i / 2 + 2][0], slots[i / 2 + 2][1], null);
                                GameScreen.drawLittleNumbers(painter, quickSlots[i + 1], slots[i / 2 + 2][0] + 10,
                                        slots[i / 2 + 2][1] + 6, 1);
                            }
                        }
                        GameScreen.drawLittleNumbers(painter, autoUsePercents[0], 107, 70, 1);
                        GameScreen.drawLittleNumbers(painter, autoUsePercents[1], 175, 70, 1);
                        if (topSlot != -1 && hasSelection) {
                            frameSprite.draw(painter, slots[topSlot][0], slots[topSlot][1], null);
                        }
                        paintItemGrid(painter, Hero.inventoryList, 33, 96, 34, 32, gridColumns);
                        if (Hero.inventoryList.size() > visibleCells) {
                            // Example: 40 items with 24 visible give (40 - 24) / 6 = 2 plus 1 for
                            // the partial row, so 3. The bar then moves 96 / 3 = 32 pixels per
                            // scroll row.
                            int pages = (Hero.inventoryList.size() - visibleCells) / gridColumns
                                    + (Hero.inventoryList.size() % gridColumns == 0 ? 0 : 1);
                            gridTop = 97;
                            int barY = 97 + scrollRow * 96 / pages;
                            scrollBar.draw(painter, 224, barY, null);
                        }
                        paintDetailText(painter, 20, 230);
                        if (inSubMenu) {
                            paintActionMenu(painter, 139, 140);
                        }
                        if (inAutoUseDialog) {
                            quantityBox.draw(painter, 152, 96, null);
                            GameScreen.drawLittleNumbers(painter, quantity, 158, 92, 1);
                        }
                        if (enchantPending) {
                            if (overlayTile == null) {
                                overlayTile = GameController.createTile(36, 36, 0, 119);
                            }
                            // The banner runs under the cursor's row. For example, gridTop 96,
                            // selectedIndex 14 and scrollRow 0 give row 2 and y 96 + 64 + 32 =
                            // 192.
                            int bannerY = gridTop + ((selectedIndex - scrollRow * gridColumns) / gridColumns << 5) + 32;
                            for (int i = 0; i < GameScreen.screenWidth / 36 + 1; i++) {
                                Painter.drawImageAt(painter, overlayTile, i * 36, bannerY, 0);
                            }
                            String hint = "\u8bf7\u9009\u62e9\u9b42\u5370\u9644\u9b54";
                            // Uses the same marquee as the recommendation page, wrapping once the
                            // hint has fully left the screen.
                            TextRenderer.drawString(painter, hint, scrollX, bannerY + 18 - 9, -1, 0);
                            scrollX -= 5;
                            if (scrollX < -hint.length() * GameText.CHAR_WIDTH) {
                                scrollX = GameScreen.screenWidth;
                            }
                        }
                        GameScreen.drawSoftKeys(painter, "\u6574\u7406", "\u8fd4\u56de");
                        break;
                    }
                    case 3: {
                        pageSize = 6;
                        switch (questState) {
                            case 0:
                                if (Hero.pendingWalkList.size() <= 0) {
                                    TextRenderer.drawString(painter, "\u5f53\u524d\u6ca1\u6709\u4efb\u52a1", 120, 151, -1, 17);
                                    drawOkBack(painter);
                                    break;
                                }
                                if (hasSelection) {
                                    drawScrollText(painter, detailLines, 21, 230, 190, 58);
                                    // The cursor and quest rows sit 28 pixels apart inside the
                                    // pageSize window.
                                    cursorSprite.draw(painter, 120,
                                            48 + TextRenderer.getFontHeight() / 2 + (selectedIndex - listOffset) * 28, null);
                                }
                                for (int row = listOffset; row < Hero.pendingWalkList.size() && row < listOffset + pageSize;
                                        row++) {
                                    int[] task = (int[]) Hero.pendingWalkList.elementAt(row);
                                    DataRecord record = GameScreen.subScreen.sceneData.getRecord(13, task[0]);
                                    int type = record.getInt(0);
                                    questTypeIcon.applyAnim(type);
                                    questTypeIcon.draw(painter, 47, 48 + TextRenderer.getFontHeight() / 2 + (row - listOffset) * 28,
                                            null);
                                    String name = record.getText(1);
                                    if (row == selectedIndex && hasSelection) {
                                        TextRenderer.drawString(painter, name, 62, 48 + (row - listOffset) * 28, 9976831, 0);
                                    } else {
                                        TextRenderer.drawString(painter, name, 62, 48 + (row - listOffset) * 28, 61885, 0);
                                    }
                                    // The done mark appears when task[1] equals task[2]; otherwise
                                    // progress is shown as task[2] / task[1].
                                    if (task[1] == task[2]) {
                                        questDoneMark.draw(painter, 174,
                                                48 + TextRenderer.getFontHeight() / 2 + (row - listOffset) * 28, null);
                                    } else {
                                        TextRenderer.drawString(painter, task[2] + "/" + task[1], 202,
                                                48 + (row - listOffset) * 28, -1, 24);
                                    }
                                }
                                if (Hero.pendingWalkList.size() > pageSize) {
                                    int last = Hero.pendingWalkList.size() - 1;
                                    // Example: 10 quests, cursor on index 9, gives 59 + 9 × 132 /
                                    // 9 = 191, the bottom of the track.
                                    int barY = 59 + selectedIndex * 132 / last;
                                    scrollBar.draw(painter, 215, barY, null);
                                }
                                drawOkBack(painter);
                                break;
                            case 1: {
                                int[] task = (int[]) Hero.pendingWalkList.elementAt(selectedIndex);
                                paintTaskDetail(painter, task[0]);
                                DataRecord record = GameScreen.subScreen.sceneData.getRecord(13, task[0]);
                                int frame;
                                // A non-negative field 7 selects an extra picture frame for the
                                // quest.
                                if ((frame = record.getInt(7)) >= 0) {
                                    iconSet.setAnim(frame);
                                    iconSet.draw(painter, 120, 160, null);
                                }
                                GameScreen.drawSoftKeys(painter, "\u653e\u5f03", "\u8fd4\u56de");
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case 4:
                        paintAchievements(painter);
                        drawOkBack(painter);
                        break;
                    case 5:
                        if (showHelp) {
                            paintHelp(painter);
                            drawOkBack(painter);
                            break;
                        }
                        if (showOptions) {
                            paintSettings(painter);
                            drawOkBack(painter);
                            break;
                        }
                        // With help or settings closed, a selected system tab shows the animated
                        // list, or the slot list in save or load mode.
                        if (hasSelection) {
                            if (!saveMode && !storyMode) {
                                titleSprite.draw(painter, 120, 160, null);
                                titleSprite.advanceLoop(true);
                                drawOkBack(painter);
                                break;
                            }
                            paintSaveSlots(painter);
                        }
                        drawOkBack(painter);
                        break;
                    default:
                        break;
                }
                // An open confirm is drawn over any bag tab.
                if (GameController.confirmOpen) {
                    GameController.drawConfirm(painter);
                }
                return;
            }
            case 10:
                paintPortals(painter);
                drawOkBack(painter);
                return;
            case 12:
                paintShop(painter);
                return;
            case 13:
                paintShop(painter);
                return;
            case 14:
                paintShop(painter);
                return;
            case 16:
                backdrop.draw(painter, 120, 160, null);
                switch (boardPage) {
                    case 0:
                        // The region map shows only the cursor at that region's stored position.
                        cursorSprite.draw(painter, regionPositions[boardRegion][0], regionPositions[boardRegion][1], null);
                        return;
                    case 1:
                        iconSet.draw(painter, 120, 160, null);
                        paintTaskList(painter);
                        return;
                    case 2:
                        iconSet.draw(painter, 120, 160, null);
                        paintTaskDetail(painter, boardQuests[boardQuestIndex]);
                        return;
                    default:
                        return;
                }
            case 19:
                backdrop.draw(painter, 120, 160, null);
                // Purchase-list rows are 40 pixels apart, starting at y 61.
                arrowSprite.draw(painter, 120, 61 + selectedIndex * 40, null);
                drawOkBack(painter);
                return;
            default:
                break;
        }
    }

    private static void drawOkBack(Painter painter) {
        GameScreen.drawSoftKeys(painter, "\u786e\u5b9a", "\u8fd4\u56de");
    }

    /**
     * Paints the travel map. While questPanelOpen is set, it also draws a curtain of black strips
     * every 15 pixels.
     */
    public final void paintTravel(Painter painter) {
        backdrop.setAnim(maxIndex);
        backdrop.draw(painter, 120, 160, null);
        cursorSprite.draw(painter, 120, 160, null);
        cursorSprite.advanceLoop(true);
        if (GameController.questPanelOpen) {
            int columns = GameScreen.screenWidth / 15 + 1;
            for (int i = 0; i < columns; i++) {
                Painter.fillRectColor(painter, i * 15, 0, GameController.curtainWidth, GameScreen.screenHeight, 0);
            }
            // Each frame narrows the strips by one pixel. Starting from 15 the screen opens fully
            // in 15 frames, and handleTravel then accepts keys again.
            if (--GameController.curtainWidth <= 0) {
                GameController.questPanelOpen = false;
            }
        }
    }

    /**
     * Row 0 is fixed. Rows 1 to 5 use animation 2i + 1 when portal i + 1 is inactive and 2i + 2
     * when it is active.
     */
    private void paintPortals(Painter painter) {
        backdrop.draw(painter, 120, 160, null);
        iconSet.applyAnim(0);
        iconSet.draw(painter, 120, 61, null);
        for (int i = 0; i < 5; i++) {
            if (GameController.portalActive[i + 1] != 1) {
                iconSet.applyAnim((i << 1) + 1);
            } else {
                iconSet.applyAnim((i << 1) + 2);
            }
            iconSet.draw(painter, 120, 101 + i * 40, null);
        }
        cursorSprite.draw(painter, 120, 61 + portalIndex * 40, null);
    }

    /**
     * Lists the three save slots at fixed heights, highlighting the cursor row. Each filled slot
     * shows its level, difficulty and stored date and time; an empty slot shows a single centred
     * label.
     */
    public final void paintSaveSlots(Painter painter) {
        int[] rowY = {75, 172, 265};
        backdrop.draw(painter, 120, 160, null);
        if (titleSprite != null) {
            titleSprite.setAnim(selectedIndex);
            titleSprite.draw(painter, 120, 160, null);
        }
        for (int i = 0; i < saveSlots.length; i++) {
            int color = -1;
            if (i == selectedIndex) {
                color = 7600632;
            }
            String difficulty = "\u666e\u901a";
            if (saveSlots[i][6] == 1) {
                difficulty = "\u56f0\u96be";
            }
            if (saveSlots[i][0] != 0) {
                TextRenderer.drawString(painter, "\u7b49\u7ea7\uff1a" + saveSlots[i][0] + " (" + difficulty + ")", 28,
                        rowY[i] - 18, color, 0);
                TextRenderer.drawString(painter,
                        "\u65f6\u95f4\uff1a" + saveSlots[i][1] + "-" + saveSlots[i][2] + "-" + saveSlots[i][3] + " "
                                + saveSlots[i][4] + ":" + saveSlots[i][5], 28, rowY[i] + 2, color, 0);
            } else {
                TextRenderer.drawString(painter, "\u65e0\u5b58\u6863", GameScreen.centerX, rowY[i] - 9, color, 17);
            }
        }
        if (soundIcon != null) {
            soundIcon.draw(painter, 120, 160, null);
        }
    }

    /**
     * Draws achievement icons in rows of pageSize (6) cells, 34 by 32 pixels, with unlocked ones
     * at animation i and locked ones at i + 15. Counters and the selected detail follow.
     */
    private void paintAchievements(Painter painter) {
        pageSize = 6;
        for (int i = scrollRow * pageSize; i < achieveUnlocked.length && i < scrollRow * pageSize + 15; i++) {
            achieveIcon.applyAnim(i);
            if (achieveUnlocked[i] == 0) {
                achieveIcon.applyAnim(i + 15);
            }
            // With scrollRow 0, achievement 7 lands in column 1, row 1, at x 66 and y 162.
            int x = 32 + 34 * ((i - (scrollRow << 2)) % pageSize);
            int y = 130 + 32 * ((i - (scrollRow << 2)) / pageSize);
            achieveIcon.draw(painter, x, y, null);
        }
        GameScreen.drawStatisticsNumbers(painter, keyQuestCount, 126, 45, 0, 0);
        GameScreen.drawStatisticsNumbers(painter, freeQuestCount, 187, 45, 0, 0);
        GameScreen.drawStatisticsNumbers(painter, GameController.killCount, 78, 70, 0, 1);
        GameScreen.drawStatisticsNumbers(painter, GameTables.sumAchievePoints(), 61, 94, 0, 2);
        if (hasSelection) {
            int x = 32 + 34 * ((selectedIndex - (scrollRow << 2)) % pageSize);
            int y = 130 + 32 * ((selectedIndex - (scrollRow << 2)) / pageSize);
            frameSprite.setAnim(1);
            frameSprite.draw(painter, x, y, null);
            drawScrollText(painter, achieveLines, 21, 230, 190, 60);
        }
    }

    /**
     * Looks up the soul cost for skills 0 to 4 at levels 0 to 2; anything else costs 0, which
     * showSkillInfo reads as no further upgrade.
     */
    private int getUpgradeCost(int skill) {
        if (skill >= 0 && skill <= 4) {
            byte level;
            if ((level = Hero.equipSlots[skill]) >= 0 && level <= 2) {
                return upgradeCosts[skill][level];
            }
            return 0;
        }
        return 0;
    }

    /**
     * Builds the skill panel text. A locked skill shows its name and first description; a learned
     * one shows per-level figures, description and the next upgrade cost when above 0.
     */
    private void showSkillInfo(int skill) {
        String text = "";
        skillLines = null;
        if (Hero.equipSlots[skill] < 0) {
            DataRecord record = GameScreen.subScreen.sceneData.getRecord(0, skillRecordIds[skill]).getChild(0);
            String name = record.getText(0);
            if (skill == 2) {
                name = "\u6cbb\u6108\u4e4b\u5fc3";
            }
            text = text + name + "|";
            text = text + GameText.SKILL_DESCRIPTIONS[skill][0];
        } else {
            switch (skill) {
                case 0: {
                    text = text + "\u8fde\u51fb\uff08" + (Hero.equipSlots[skill] + 1) + "\u7ea7\uff09|";
                    text = text + "\u653b\u51fb\u529b\uff1a";
                    // Skill 0 lists hit percentages from records 0 to 3 at the current level; the
                    // fourth hit is optional and appears only when that child record exists.
                    int first = GameScreen.subScreen.sceneData.getRecord(0, 0).getChild(Hero.equipSlots[0]).getInt(3);
                    text = text + "\u7b2c\u4e00\u51fb" + first + "%\uff0c";
                    int second = GameScreen.subScreen.sceneData.getRecord(0, 1).getChild(Hero.equipSlots[0]).getInt(3);
                    text = text + "\u7b2c\u4e8c\u51fb" + second + "%\uff0c";
                    int third = GameScreen.subScreen.sceneData.getRecord(0, 2).getChild(Hero.equipSlots[0]).getInt(3);
                    text = text + "\u7b2c\u4e09\u51fb" + third + "%";
                    DataRecord fourth;
                    if ((fourth = GameScreen.subScreen.sceneData.getRecord(0, 3).getChild(Hero.equipSlots[0])) != null) {
                        int fourthPower = fourth.getInt(3);
                        text = text + "\uff0c\u7b2c\u56db\u51fb" + fourthPower + "%\uff0c";
                    }
                    text = text + "|";
                    text = text + GameText.SKILL_DESCRIPTIONS[0][Hero.equipSlots[0]];
                    int cost;
                    if ((cost = getUpgradeCost(skill)) > 0) {
                        text = text + "|\u5347\u7ea7\u6240\u9700\u9b42\uff1a" + cost;
                    }
                    break;
                }
                case 1:
                case 3:
                case 4: {
                    DataRecord record = GameScreen.subScreen.sceneData.getRecord(0, skillRecordIds[skill])
                            .getChild(Hero.equipSlots[skill]);
                    String name = record.getText(0);
                    int level = Hero.equipSlots[skill] + 1;
                    int power = record.getInt(3);
                    int mana = record.getInt(4);
                    text = text + name + "\uff08" + level + "\u7ea7\uff09|";
                    text = text + "\u653b\u51fb\u529b\uff1a" + power + "%|";
                    text = text + "\u9b54\u6cd5\u503c\uff1a" + mana + "|";
                    text = text + GameText.SKILL_DESCRIPTIONS[skill][Hero.equipSlots[skill]];
                    int cost;
                    if ((cost = getUpgradeCost(skill)) > 0) {
                        text = text + "|\u5347\u7ea7\u6240\u9700\u9b42\uff1a" + cost;
                    }
                    break;
                }
                case 2: {
                    int level = Hero.equipSlots[skill] + 1;
                    text = text + "\u6cbb\u6108\u4e4b\u5fc3\uff08" + level + "\u7ea7\uff09|";
                    // HEAL_RATES values are divided by 15 to give seconds; for example, 90 gives
                    // 6. The MP part is shown only when its value is above 0.
                    int hpSeconds = GameText.HEAL_RATES[level - 1][0] / 15;
                    int mpSeconds = GameText.HEAL_RATES[level - 1][1] / 15;
                    text = text + "\u6bcf" + hpSeconds + "\u79d2\u6062\u590d1%\u751f\u547d";
                    if (mpSeconds > 0) {
                        text = text + ",\u6bcf" + mpSeconds + "\u79d2\u6062\u590d1%\u9b54\u6cd5|";
                    } else {
                        text = text + "|";
                    }
                    text = text + GameText.SKILL_DESCRIPTIONS[skill][Hero.equipSlots[skill]];
                    int cost;
                    if ((cost = getUpgradeCost(skill)) > 0) {
                        text = text + "|\u5347\u7ea7\u6240\u9700\u9b42\uff1a" + cost;
                    }
                    break;
                }
                case 5:
                    text = text + "\u5929\u4f7f\u4e4b\u7ffc|";
                    text = text + GameText.SKILL_DESCRIPTIONS[skill][0];
                    break;
                default:
                    break;
            }
        }
        skillLines = TextRenderer.wrapText(text, '|', 194);
        scrollTimer = 0;
        textOffset = 0;
    }

    /**
     * Draws popup entries 22 pixels apart, with animation 1 on the highlighted entry. The arrow
     * sprite is loaded here if the current screen has not loaded it.
     */
    private void paintActionMenu(Painter painter, int x, int y) {
        if (arrowSprite == null) {
            arrowSprite = loadMenuSprite((short) 13);
        }
        for (int i = 0; i < subMenuIds.length; i++) {
            if (i == subIndex) {
                arrowSprite.applyAnim(1);
            } else {
                arrowSprite.applyAnim(0);
            }
            arrowSprite.draw(painter, x, y + i * 22, null);
            TextRenderer.drawString(painter, labels[subMenuIds[i]], x, y - 10 + i * 22, 16777215, 17);
        }
    }

    /**
     * Loads the bag sprites once the door animation ends; enterState's exit branch releases them
     * through releaseAll.
     */
    public final void loadBagSprites() {
        backdrop = loadMenuSprite((short) 0);
        bgLayer = loadMenuSprite((short) 1);
        skillIcon = loadMenuSprite((short) 2);
        frameSprite = loadMenuSprite((short) 4);
        itemIcon = loadMenuSprite((short) 8);
        scrollBar = loadMenuSprite((short) 3);
        arrowSprite = loadMenuSprite((short) 13);
        questTypeIcon = loadMenuSprite((short) 5);
        cursorSprite = loadMenuSprite((short) 7);
        soundIcon = loadMenuSprite((short) 59);
        questDoneMark = loadMenuSprite((short) 6);
        achieveIcon = loadMenuSprite((short) 55);
        quantityBox = loadMenuSprite((short) 30);
        titleSprite = loadMenuSprite((short) 20);
        iconSet = loadMenuSprite((short) 25);
    }

    /**
     * Draws a quest's goal, rewards and scrolling background text. Goal type 2 means collect a
     * count of a table 10 item, and type 1 means defeat an entry of Angel.nameList, whose field is
     * one-based.
     */
    private void paintTaskDetail(Painter painter, int taskId) {
        DataRecord record = GameScreen.subScreen.sceneData.getRecord(13, taskId);
        String goal = "";
        int goalType;
        if ((goalType = record.getInt(9)) == 2) {
            goal = goal + record.getInt(11) + "\u4e2a";
            DataRecord target = GameScreen.subScreen.sceneData.getRecord(10, record.getInt(10));
            goal = goal + target.getText(0);
        } else if (goalType == 1) {
            goal = goal + "\u6253\u8d25";
            goal = goal + Angel.nameList[record.getInt(10) - 1];
        }
        String rewardName = null;
        int exp;
        int gold;
        // Hard mode reads experience, gold and reward from fields 17, 19 and 18 instead of 13, 15
        // and 14; zero values and missing rewards are not drawn.
        if (!GameController.hardMode) {
            exp = record.getInt(13);
            gold = record.getInt(15);
            DataRecord reward;
            if ((reward = record.getChild(14)) != null) {
                rewardName = reward.getText(0);
            }
        } else {
            exp = record.getInt(17);
            gold = record.getInt(19);
            DataRecord reward;
            if ((reward = record.getChild(18)) != null) {
                rewardName = reward.getText(0);
            }
        }
        TextRenderer.drawString(painter, goal, 63, 238, -1, 0);
        if (exp > 0) {
            TextRenderer.drawString(painter, exp + "", 86, 258, -1, 0);
        }
        if (gold > 0) {
            TextRenderer.drawString(painter, gold + "", 158, 258, -1, 0);
        }
        if (rewardName != null) {
            TextRenderer.drawString(painter, rewardName, 87, 281, -1, 0);
        }
        drawScrollText(painter, detailLines, 37, 58, 167, 159);
    }

    /**
     * Draws up to 8 board quests 30 pixels apart, with a lock icon on those GameTables.isQuestDone
     * does not report done, and a scroll bar for longer lists.
     */
    private void paintTaskList(Painter painter) {
        if (boardQuests == null) {
            return;
        }
        pageSize = 8;
        cursorSprite.draw(painter, 120, 52 + TextRenderer.getFontHeight() / 2 + (boardQuestIndex - listOffset) * 30, null);
        for (int row = listOffset; row < boardQuests.length && row < listOffset + pageSize; row++) {
            int taskId = boardQuests[row];
            DataRecord record = GameScreen.subScreen.sceneData.getRecord(13, taskId);
            int type = record.getInt(0);
            questTypeIcon.applyAnim(type);
            questTypeIcon.draw(painter, 40, 52 + TextRenderer.getFontHeight() / 2 + (row - listOffset) * 30, null);
            String name = record.getText(1);
            if (row == boardQuestIndex) {
                TextRenderer.drawString(painter, name, 60, 52 + (row - listOffset) * 30, 62141, 0);
            } else {
                TextRenderer.drawString(painter, name, 60, 52 + (row - listOffset) * 30, 6435640, 0);
            }
            if (!GameTables.isQuestDone(taskId)) {
                lockIcon.draw(painter, 180, 52 + TextRenderer.getFontHeight() / 2 + (row - listOffset) * 30, null);
            }
        }
        if (boardQuests.length > pageSize) {
            int last = boardQuests.length - 1;
            // Example: 12 quests, cursor on index 11, gives 64 + 11 × 214 / 11 = 278.
            int barY = 64 + boardQuestIndex * 214 / last;
            scrollBar.draw(painter, 217, barY, null);
        }
    }

    /**
     * Paints a shop. The sell view shows the inventory grid; the buy view shows the stock grid and
     * the hero's stats, or, with an item selected, the item's stats against the hero's.
     */
    private void paintShop(Painter painter) {
        if (inSellView) {
            if (hasSelection) {
                // Frame animation 3 or 1 marks the sell view with and without a selection; the buy
                // view uses 2 and 0.
                shopFrame.setAnim(3);
            } else {
                shopFrame.setAnim(1);
            }
            shopTabs.draw(painter, 120, 160, null);
            shopFrame.advanceLoop(true);
            shopFrame.draw(painter, 120, 160, null);
            visibleCells = 30;
            gridColumns = 6;
            paintItemGrid(painter, Hero.inventoryList, 35, 68, 34, 35, 6);
            paintDetailText(painter, 22, 239);
            if (Hero.inventoryList.size() > visibleCells) {
                // Same scroll bar formula as the bag, over a 132-pixel track; the buy view uses 53
                // pixels.
                int pages = (Hero.inventoryList.size() - visibleCells) / gridColumns;
                int extra = Hero.inventoryList.size() % gridColumns == 0 ? 0 : 1;
                int barY = 70 + scrollRow * 132 / (pages + extra);
                scrollBar.draw(painter, 228, barY, null);
            }
            if (inSubMenu) {
                switch (tradeStep) {
                    case 0:
                        paintActionMenu(painter, 126, 159);
                        break;
                    case 1:
                        quantityBox.draw(painter, 126, 159, null);
                        GameScreen.drawLittleNumbers(painter, quantity, 137, 155, 1);
                        break;
                    default:
                        break;
                }
            }
            drawOkBack(painter);
            return;
        }
        if (hasSelection) {
            shopFrame.setAnim(2);
        } else {
            shopFrame.setAnim(0);
        }
        shopTabs.draw(painter, 120, 160, null);
        shopFrame.advanceLoop(true);
        shopFrame.draw(painter, 120, 160, null);
        gridColumns = 6;
        paintItemGrid(painter, ShopManager.shopItems, 35, 150, 34, 31, 6);
        paintDetailText(painter, 22, 239);
        if (ShopManager.shopItems.size() > visibleCells) {
            int pages = (ShopManager.shopItems.size() - visibleCells) / gridColumns;
            int extra = ShopManager.shopItems.size() % gridColumns == 0 ? 0 : 1;
            int barY = 156 + scrollRow * 53 / (pages + extra);
            scrollBar.draw(painter, 228, barY, null);
        }
        if (inSubMenu) {
            switch (tradeStep) {
                case 0:
                    paintActionMenu(painter, 126, 189);
                    break;
                case 1:
                    quantityBox.draw(painter, 126, 189, null);
                    GameScreen.drawLittleNumbers(painter, quantity, 137, 184, 1);
                    break;
                default:
                    break;
            }
        }
        // Without a selection, the hero's maximum HP and MP, buffed attack and defense, and
        // baseAttack are drawn.
        GameScreen.drawStatisticsNumbers(painter, GameController.money, 152, 112, 0, 0);
        int attack = Hero.attack;
        if (Hero.buffType == 3) {
            attack = attack * Hero.buffPower / 100;
        }
        int defense = Hero.defense;
        if (Hero.buffType == 2) {
            defense = defense * Hero.buffPower / 100;
        }
        short critRate = Hero.baseAttack;
        if (!hasSelection) {
            GameScreen.drawStatisticsNumbers(painter, Hero.hpMax, 62, 47, 0, 1);
            GameScreen.drawStatisticsNumbers(painter, Hero.mpMax, 62, 77, 0, 1);
            GameScreen.drawStatisticsNumbers(painter, attack, 166, 47, 0, 1);
            GameScreen.drawStatisticsNumbers(painter, defense, 166, 80, 0, 1);
            GameScreen.drawStatisticsNumbers(painter, critRate, 67, 111, 0, 1);
            return;
        }
        // The selected item's stats from GameTables.getBonusStats are compared with the hero's
        // unbuffed values.
        int[] item = (int[]) ShopManager.shopItems.elementAt(selectedIndex);
        int[] stats = GameTables.getBonusStats(item);
        int itemHp = stats[0];
        int itemMp = stats[1];
        int itemAttack = stats[2];
        int itemDefense = stats[3];
        int itemCrit = stats[4];
        // trend: 2 = better than current, 1 = equal, 0 = worse
        int hpTrend;
        if (itemHp > Hero.hpMax) {
            hpTrend = 2;
        } else if (itemHp == Hero.hpMax) {
            hpTrend = 1;
        } else {
            hpTrend = 0;
        }
        GameScreen.drawStatisticsNumbers(painter, itemHp, 62, 47, 0, hpTrend);
        drawCompareArrow(painter, 115, 53, hpTrend);
        int mpTrend;
        if (itemMp > Hero.mpMax) {
            mpTrend = 2;
        } else if (itemMp == Hero.mpMax) {
            mpTrend = 1;
        } else {
            mpTrend = 0;
        }
        GameScreen.drawStatisticsNumbers(painter, itemMp, 62, 77, 0, mpTrend);
        drawCompareArrow(painter, 115, 83, mpTrend);
        int attackTrend;
        if (itemAttack > Hero.attack) {
            attackTrend = 2;
        } else if (itemAttack == Hero.attack) {
            attackTrend = 1;
        } else {
            attackTrend = 0;
        }
        GameScreen.drawStatisticsNumbers(painter, itemAttack, 166, 47, 0, attackTrend);
        drawCompareArrow(painter, 219, 53, attackTrend);
        int defenseTrend;
        if (itemDefense > Hero.defense) {
            defenseTrend = 2;
        } else if (itemDefense == Hero.defense) {
            defenseTrend = 1;
        } else {
            defenseTrend = 0;
        }
        GameScreen.drawStatisticsNumbers(painter, itemDefense, 166, 80, 0, defenseTrend);
        drawCompareArrow(painter, 219, 86, defenseTrend);
        int critTrend;
        if (itemCrit > Hero.baseAttack) {
            critTrend = 2;
        } else if (itemCrit == Hero.baseAttack) {
            critTrend = 1;
        } else {
            critTrend = 0;
        }
        GameScreen.drawStatisticsNumbers(painter, itemCrit, 67, 111, 0, critTrend);
        drawCompareArrow(painter, 120, 117, critTrend);
    }

    /**
     * Equal stats draw no arrow; worse uses animation 1 and better uses 0.
     */
    private void drawCompareArrow(Painter painter, int x, int y, int trend) {
        if (trend == 1) {
            return;
        }
        if (trend == 0) {
            compareArrow.applyAnim(1);
        } else if (trend == 2) {
            compareArrow.applyAnim(0);
        }
        compareArrow.draw(painter, x, y, null);
    }

    /**
     * Asks to confirm the purchase; the total is quantity × price, for example 3 × 40 = 120.
     */
    private void showBuyPrompt() {
        int[] item = (int[]) ShopManager.shopItems.elementAt(selectedIndex);
        GameController.showConfirm("\u8d2d\u4e70" + ShopManager.getItemLabel(item) + quantity + "\u4e2a,\u82b1\u8d39"
                + quantity * ShopManager.getPrice(item) + "\u91d1\u5e01");
    }

    /**
     * Asks to confirm the sale using the same tenth-of-price rule, at least 1, that handleShop
     * pays out.
     */
    private void showSellPrompt() {
        int[] item = (int[]) Hero.inventoryList.elementAt(selectedIndex);
        int gold;
        if ((gold = quantity * ShopManager.getPrice(item) / 10) <= 0) {
            gold = 1;
        }
        GameController.showConfirm("\u51fa\u552e" + ShopManager.getItemLabel(item) + quantity + "\u4e2a,\u83b7\u5f97"
                + gold + "\u91d1\u5e01");
    }

    /**
     * Draws the visible slice of a list as a grid. visibleCells is chosen here by state, and the
     * key handlers read it on the next key.
     */
    private void paintItemGrid(Painter painter, Vector items, int left, int top, int cellWidth, int cellHeight,
            int columns) {
        visibleCells = 30;
        // The buy view of the gear shop shows 18 cells, the bag 24, and everything else 30.
        if (state == 13 && !inSellView) {
            visibleCells = 18;
        } else if (state == 4) {
            visibleCells = 24;
        }
        for (int i = scrollRow * columns; i < items.size() && i < scrollRow * columns + visibleCells; i++) {
            int[] item = (int[]) items.elementAt(i);
            int icon = GameScreen.subScreen.sceneData.getRecord(10, item[3]).getInt(2);
            itemIcon.applyAnim(icon);
            // Position comes from the index relative to the first visible row. For example, with 6
            // columns and scrollRow 1, item 14 is cell 8: column 2, row 1.
            itemIcon.draw(painter, left + (i - scrollRow * columns) % columns * 34,
                    top + (i - scrollRow * columns) / columns * cellHeight, null);
            // A count is drawn only for stacks of more than one.
            if (item[0] > 1) {
                GameScreen.drawLittleNumbers(painter, item[0], left + (i - scrollRow * columns) % columns * 34 + 12,
                        top + (i - scrollRow * columns) / columns * cellHeight + 5, 1);
            }
            if (hasSelection && selectedIndex != -1) {
                frameSprite.draw(painter, left + (selectedIndex - scrollRow * columns) % columns * 34,
                        top + (selectedIndex - scrollRow * columns) / columns * cellHeight, null);
            }
        }
    }

    /**
     * Draws the selected tooltip in a 188 by 62 box and scrolls it automatically when it is taller
     * than the box.
     */
    private void paintDetailText(Painter painter, int x, int y) {
        if (!hasSelection) {
            return;
        }
        String text = detailText;
        if (text != null) {
            short[] clip = {(short) x, (short) y, 188, 62};
            int lineCount = GameScreen.drawRichText(painter, text, x, y - textOffset, 188, clip);
            // Text that fits needs no scrolling, so the timer stays reset.
            if (62 >= lineCount * 18) {
                scrollTimer = 0;
                textOffset = 0;
                return;
            }
            // pause, scroll up to the last line, pause, then start over
            if (++scrollTimer >= 20 && textOffset < lineCount * 18 - 62) {
                textOffset++;
            }
            if (scrollTimer > 20 + textOffset + 20) {
                textOffset = 0;
                scrollTimer = 0;
            }
        }
    }

    /**
     * Static wrapped-text scroller used for skills, quests and achievements. Lines are fontHeight
     * - 3 apart, and each is clipped to the box.
     */
    public static void drawScrollText(Painter painter, String[] textLines, int x, int y, int width, int height) {
        if (textLines == null) {
            return;
        }
        int step = TextRenderer.getFontHeight() - 3;
        short[] clip = {(short) x, (short) y, (short) width, (short) height};
        for (int i = 0; i < textLines.length; i++) {
            GameScreen.drawText(painter, textLines[i], x, y + i * step - textOffset, 16777215, 0, clip);
        }
        // Text within 5 pixels of the box height does not scroll.
        if (textLines.length * step <= height + 5) {
            scrollTimer = 0;
            textOffset = 0;
            return;
        }
        // Scrolling starts after 10 frames and moves one pixel per frame. It restarts 20 frames
        // after reaching the bottom.
        if (++scrollTimer >= 10 && textOffset < textLines.length * step - height) {
            textOffset++;
        }
        if (scrollTimer >= 10 + textOffset + 20) {
            scrollTimer = 0;
            textOffset = 0;
        }
    }

    /**
     * Releases the menu in stages keyed by step number: 0, 10, 20, 30 and 50 each free a group.
     * Step 90 restores battle resources and either resumes play (pendingState -1) or enters
     * pendingState; other steps do nothing.
     */
    public final void loadStep(int step) {
        switch (step) {
            case 0:
                backdrop = releaseSprite(backdrop);
                bgLayer = releaseSprite(bgLayer);
                iconSet = releaseSprite(iconSet);
                return;
            case 10:
                cursorSprite = releaseSprite(cursorSprite);
                frameSprite = releaseSprite(frameSprite);
                skillIcon = releaseSprite(skillIcon);
                itemIcon = releaseSprite(itemIcon);
                return;
            case 20:
                scrollBar = releaseSprite(scrollBar);
                titleSprite = releaseSprite(titleSprite);
                soundIcon = releaseSprite(soundIcon);
                arrowSprite = releaseSprite(arrowSprite);
                shopTabs = releaseSprite(shopTabs);
                shopFrame = releaseSprite(shopFrame);
                compareArrow = releaseSprite(compareArrow);
                quantityBox = releaseSprite(quantityBox);
                return;
            case 30:
                extraSprite = releaseSprite(extraSprite);
                questTypeIcon = releaseSprite(questTypeIcon);
                questDoneMark = releaseSprite(questDoneMark);
                extraSprite = releaseSprite(extraSprite);
                lockIcon = releaseSprite(lockIcon);
                extraSpriteX = releaseSprite(extraSpriteX);
                entryLabel = releaseSprite(entryLabel);
                achieveIcon = releaseSprite(achieveIcon);
                leftArrow = releaseSprite(leftArrow);
                rightArrow = releaseSprite(rightArrow);
                return;
            case 50:
                panelSprite = releaseSprite(panelSprite);
                if (overlayTile != null) {
                    overlayTile = null;
                }
                lines = null;
                detailText = null;
                return;
            case 90:
                restoreBattleRes();
                if (pendingState == -1) {
                    GameScreen.subScreen.menuShowing = false;
                    return;
                }
                setState(pendingState);
                break;
            default:
                break;
        }
    }
}
