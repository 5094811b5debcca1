/*
 * Holds the game's balance tables and the rules that read them: weighted random rolls for drops,
 * gear and monster levels, stat formulas for monsters and the hero, and the quest bookkeeping kept
 * in Hero's pending and done lists. Most level-based rolls go through levelIndex, which turns a
 * level into a table row, and then rollIndex, which picks a column of that row by weight. Map,
 * monster, item and quest rows are read from GameScreen.subScreen.sceneData by table number, so
 * that data must be loaded before these methods run. Hero.skillSlots must already hold its four
 * slot arrays before recalcStats, getBonusStats or initInventory are called, which initStats
 * arranges.
 */
package game.core;

import app.anim.Sprite;
import app.anim.TileMap;
import app.data.DataRecord;
import app.gfx.TextRenderer;
import util2.MathUtils;
import game.ai.Angel;
import game.ai.Creature;
import game.ai.Hero;
import game.ai.Monster;
import game.ai.Trap;
import game.ai.UnitAi;
import game.ai.MonsterAi;
import java.util.Vector;

public final class GameTables implements GameText {

    /**
     * Percent thresholds handed to chance() by rollItemDrop: index 0 uses 30, indexes 1 and 2 use
     * 50.
     */
    private static int[] itemDropChances = {
            30, 50, 50
    };
    public static int[][] soulDropChances = {{5, 0, 0}, {50, 10, 0}, {100, 30, 10}};
    /**
     * Roll counts reported by getDropRolls for index 0, 1 or 2.
     */
    private static int[] dropRollCounts = {
            1, 2, 10
    };
    /**
     * Weights for rollDropKind over six kinds; index 3 holds 400 of the 850 total, so it comes up
     * a little under half the time.
     */
    private static int[] dropKindWeights = {
            100, 50, 100, 400, 100, 100
    };
    /**
     * Weights for rollBasicItemType: index 0 has 100 of a 340 total and the other four have 60
     * each.
     */
    private static int[] basicItemTypeWeights = {
            100, 60, 60, 60, 60
    };
    /**
     * One row per levelIndex result, each weighting results 0 to 3 for getExp. Row 0 has weight
     * only in column 0, so it always yields 0; later rows move weight toward the larger results.
     */
    private static int[][] expTable = {
            {100, 0, 0, 0},
            {100, 10, 0, 0},
            {100, 25, 4, 0},
            {100, 50, 8, 0},
            {100, 80, 10, 0},
            {100, 100, 50, 2},
            {100, 120, 80, 5},
            {100, 130, 120, 10},
            {100, 140, 150, 15},
            {100, 150, 200, 20}
    };
    /**
     * Filled in the static block below: ten rows of five weights, read by rollGemType.
     */
    private static int[][] gemTypeWeights;
    /**
     * Ten rows for rollEquipmentLevel, which adds one to the chosen column, so row 0 yields level
     * 1 or 2 and row 9 yields 7 to 10.
     */
    private static int[][] equipmentLevelWeights = {{100, 10, 0, 0, 0, 0, 0, 0, 0, 0}, {50, 100, 10, 0, 0, 0, 0, 0, 0, 0},
            {20, 50, 100, 10, 0, 0, 0, 0, 0, 0}, {0, 40, 100, 20, 0, 0, 0, 0, 0, 0},
            {0, 10, 100, 50, 10, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 100, 10, 0, 0, 0},
            {0, 0, 0, 0, 0, 50, 100, 10, 0, 0}, {0, 0, 0, 0, 0, 20, 50, 100, 10, 0},
            {0, 0, 0, 0, 0, 0, 40, 100, 20, 0}, {0, 0, 0, 0, 0, 0, 10, 100, 50, 10}};
    /**
     * Eleven-column weight rows for rollConsumable; column 8 keeps a weight of 5 in every row and
     * column 9 gains weight only from row 5 on.
     */
    private static int[][] consumableWeights = {
            {100, 0, 0, 0, 0, 50, 0, 0, 5, 0, 0},
            {50, 40, 0, 0, 0, 40, 0, 0, 5, 0, 0},
            {10, 90, 30, 0, 0, 50, 0, 0, 5, 0, 0},
            {0, 100, 70, 0, 0, 90, 0, 0, 5, 0, 0},
            {0, 40, 100, 30, 0, 90, 0, 0, 5, 0, 0},
            {0, 0, 0, 0, 100, 50, 0, 0, 5, 2, 0},
            {0, 0, 0, 0, 100, 50, 10, 0, 5, 3, 0},
            {0, 0, 0, 0, 100, 50, 15, 5, 5, 5, 0},
            {0, 0, 0, 0, 100, 50, 20, 10, 5, 5, 0},
            {0, 0, 0, 0, 100, 50, 30, 20, 5, 5, 0}
    };
    /**
     * Weight rows for rollGearIndex; row n puts 100 on column n, 50 on n − 1 and 10 on n + 1 where
     * those exist, so results stay near the row number.
     */
    private static int[][] gearIndexWeights = {{100, 10, 0, 0, 0, 0, 0, 0, 0, 0}, {50, 100, 10, 0, 0, 0, 0, 0, 0, 0},
            {0, 50, 100, 10, 0, 0, 0, 0, 0, 0}, {0, 0, 50, 100, 10, 0, 0, 0, 0, 0},
            {0, 0, 0, 50, 100, 10, 0, 0, 0, 0}, {0, 0, 0, 0, 50, 100, 10, 0, 0, 0},
            {0, 0, 0, 0, 0, 50, 100, 10, 0, 0}, {0, 0, 0, 0, 0, 0, 50, 100, 10, 0},
            {0, 0, 0, 0, 0, 0, 0, 50, 100, 10}, {0, 0, 0, 0, 0, 0, 0, 0, 50, 100}};
    /**
     * Two-column weights for rollGearBonus: result 1 has no weight in rows 0 and 1 and reaches
     * even odds with result 0 in row 9.
     */
    private static int[][] gearBonusWeights = {{100, 0}, {100, 0}, {100, 5}, {100, 20}, {100, 40}, {100, 60}, {100, 70},
            {100, 80}, {100, 90}, {100, 100}};
    /**
     * Two-column weights read by getEvade; result 1 has weight only in rows 3, 4, 7, 8 and 9.
     */
    private static int[][] evadeTable = {{100, 0}, {100, 0}, {100, 0}, {100, 4}, {100, 20}, {100, 0}, {100, 0},
            {100, 40}, {100, 50}, {100, 100}};
    /**
     * bossLevels, bossBaseHp and bossActorIds are parallel arrays indexed by the boss type given
     * to spawnBoss, so all three must keep the same five entries in the same order.
     */
    private static short[] bossLevels = {22, 30, 38, 46, 50};
    private static int[] bossBaseHp = {13858, 26000, 32040, 47320, 66000};
    private static short[] bossActorIds = {45, 55, 56, 74, 54};
    /**
     * Nine tile offsets, set in the static block: own tile, the four orthogonal neighbours, then
     * the four diagonals; dropItem tries them in this order.
     */
    private static int[][] directions;

    /**
     * Reads each array as x, y, width, height and tests overlap with strict comparisons, so boxes
     * that only share an edge do not overlap and arrays shorter than four give false. Example: {0,
     * 0, 10, 10} and {10, 0, 5, 5} touch at x = 10 and give false, while {9, 0, 5, 5} overlaps.
     */
    public static boolean rectsOverlap(int[] colA, int[] colB) {
        if (colA.length < 4 || colB.length < 4) {
            return false;
        } else if (colA[0] + colA[2] > colB[0] && colA[0] < colB[0] + colB[2] && colA[1] + colA[3] > colB[1] && colA[1] < colB[1] + colB[3]) {
            return true;
        }
        return false;
    }

    /**
     * Positions are stored scaled by 256, so each is shifted right by 8 before the difference is
     * squared; callers compare against a squared radius and skip the square root. Points 3 and 4
     * pixels apart give 25.
     */
    public static int distanceSquared(Sprite spriteA, Sprite spriteB) {
        int xA = spriteA.getPosX() >> 8;
        int yA = spriteA.getPosY() >> 8;
        int xB = spriteB.getPosX() >> 8;
        int yB = spriteB.getPosY() >> 8;
        return (xA - xB) * (xA - xB) + (yA - yB) * (yA - yB);
    }

    /**
     * Reports whether the tile holding the scaled point (x, y) is taken by an enabled Angel or by
     * a cell of an armed, enabled trap whose kind is not 5. x and y use the same ×256 scale as
     * sprite positions.
     */
    public static boolean isCellOccupied(int x, int y) {
        for (int i = 0; i < GameController.gameObjects.size(); i++) {
            Object obj = GameController.gameObjects.elementAt(i);
            Sprite sprite;
            if (obj instanceof Angel && (sprite = (Angel) obj).isEnabled()) {
                // Both the query point and the Angel are reduced to tile indices before comparing,
                // so any two points in the same tile match.
                int x0 = (x >> 8) / TileMap.tileHeight;
                int y0 = (y >> 8) / TileMap.tileHeight;
                int x1 = (sprite.getPosX() >> 8) / TileMap.tileHeight;
                int y1 = (sprite.getPosY() >> 8) / TileMap.tileHeight;
                if (x0 == x1 && y0 == y1)
                    return true;

            }
        }

        for (int i = 0; i < GameController.traps.size(); i++) {
            Trap trap;
            // A trap with a null cell list never blocks a tile.
            if ((trap = (Trap) GameController.traps.elementAt(i)).armed && trap.isEnabled() && trap.kind != 5 && trap.cells != null)
                for (int j = 0; j < trap.cells.length; j++) {
                    // Each cell holds a scaled position; it and the query point are turned into
                    // tile indices the same way.
                    int x1 = trap.cells[j][0];
                    int y1 = trap.cells[j][1];
                    short tile = TileMap.tileWidth;
                    int x0 = (x >> 8) / tile;
                    int y0 = (y >> 8) / tile;
                    x1 = (x1 >> 8) / tile;
                    y1 = (y1 >> 8) / tile;
                    if (x0 == x1 && y0 == y1) {
                        return true;
                    }
                }

        }

        return false;
    }

    /**
     * Experience for a kill: level² / 5 + 5 × level in integer math. Level 10 gives 100 / 5 + 50 =
     * 70.
     */
    public static short calcKillExp(short level) {
        return (short) ((level * level / 5) + level * 5);
    }

    /**
     * Picks a hit value through randomInt(baseAttack, 3 × baseAttack + 1); a base of 10 makes the
     * call randomInt(10, 31).
     */
    public static int rollDamage(short baseAttack) {
        return MathUtils.randomInt(baseAttack, baseAttack * 3 + 1);
    }

    /**
     * Experience for the next level: the kill value for this level times ((level / 10)² + 2 ×
     * level), all integer math. Level 1 gives 5 × 2 = 10, level 10 gives 70 × 21 = 1470 and level
     * 60 gives 1020 × 156 = 159120.
     */
    public static int calcLevelUpExp(short level) {
        return (level * level / 5 + level * 5) * (level / 10 * (level / 10) + (level << 1));
    }

    /**
     * index must be 0, 1 or 2, the length of itemDropChances.
     */
    public static boolean rollItemDrop(int index) {
        return chance(itemDropChances[index]);
    }

    /**
     * Grows as 3 × index² − 2 × index: index 1 gives 1 and index 3 gives 27 − 6 = 21.
     */
    public static int calcCost(int index) {
        return index * 3 * index - (index << 1);
    }

    public static int getDropRolls(int i) {
        return dropRollCounts[i];
    }

    public static int rollDropKind() {
        return rollIndex(dropKindWeights);
    }

    public static int rollBasicItemType() {
        return rollIndex(basicItemTypeWeights);
    }

    /**
     * Rolls a result from 0 to 3 from the expTable row chosen by levelIndex.
     */
    public static int getExp(int level) {
        int idx = levelIndex(level);
        return rollIndex(expTable[idx]);
    }

    public static int rollGemType(int level) {
        int idx = levelIndex(level);
        return rollIndex(gemTypeWeights[idx]);
    }

    /**
     * Maps a level to one of the ten rows every level table here has. Normal mode uses (level − 1)
     * / 10 capped at 4: levels 1–10 give 0, 11–20 give 1 and 41 upward give 4. Hard mode gives row
     * 5 for every level up to 60, then one more row per ten levels, so 61–70 gives 6 and 91–100
     * gives 9.
     */
    private static int levelIndex(int level) {
        level = (level - 1) / 10;
        int idx;
        if (GameController.hardMode) {
            idx = 5;
            if (level >= 6)
                idx = 5 + (level - 5);
        } else {
            idx = 4;
            if (level < 4)
                idx = level;
        }
        return idx;
    }

    /**
     * Returns a level from 1 to 10, one more than the chosen column.
     */
    public static int rollEquipmentLevel(int level) {
        int idx = levelIndex(level);
        return rollIndex(equipmentLevelWeights[idx]) + 1;
    }

    public static int rollConsumable(int level) {
        int idx = levelIndex(level);
        return rollIndex(consumableWeights[idx]);
    }

    /**
     * Adds arr[0] through arr[count − 1], or returns −1 when count is larger than the array; the
     * sum always begins at arr[0], and every caller passes 0 for start.
     */
    private static int sumRange(int arr[], int start, int count) {
        if (count + 0 > arr.length)
            return -1;
        int sum = arr[0];
        for (int i = 1; i < count + 0; i++)
            sum += arr[i];

        return sum;
    }

    // picks an index at random, each index weighted by its value in the array
    public static int rollIndex(int[] arr) {
        // Draws r between 1 and the weight total and returns the index whose band holds it. With
        // weights {30, 50, 50}, index 0 covers r = 1..30, index 1 covers 31..80 and index 2 covers
        // 81..130. A weight of 0 makes an empty band that can never be chosen.
        int r = MathUtils.randomInt(1, sumRange(arr, 0, arr.length) + 1);
        for (int i = 0; i < arr.length; i++) {
            int k = 1;
            if (i > 0)
                k = 1 + sumRange(arr, 0, i);
            if (r >= k && r <= k + arr[i] - 1) {
                return i;
            }
        }

        // Reached only when r falls outside every band.
        return -1;
    }

    /**
     * Inclusive at both ends, so inRange(15, 1, 15) is true.
     */
    private static boolean inRange(int a, int b1, int b2) {
        if (a >= b1 && a <= b2)
            return true;
        return false;
    }

    /**
     * Reads the first nine ints of a map's row in table 2: column 2 is the map file id, column 3
     * the object set, and columns 5–6 and 7–8 the normal and hard monster level ranges.
     */
    private static int[] getMapRow(int idx) {
        DataRecord nd = (GameScreen.subScreen.sceneData.getRecord(2, idx));
        return readProps(nd, 0, 9);
    }

    public static int getMapFileId(int idx) {
        return getMapRow(idx)[2];
    }

    public static int getMapObjectSet(int idx) {
        return getMapRow(idx)[3];
    }

    /**
     * Child 4 of the map's row holds the monster group that pickGroupMonster reads.
     */
    public static DataRecord getMapMonsterGroup(int idx) {
        return (GameScreen.subScreen.sceneData.getRecord(2, idx)).getChild(4);
    }

    /**
     * Spawn codes 2000 to 2004 select group type 0 to 4; any other code yields null.
     */
    public static DataRecord pickSpawnMonster(int idx, int spawnCode) {
        switch (spawnCode) {
            case 2000:
                return pickGroupMonster(idx, 0);

            case 2001:
                return pickGroupMonster(idx, 1);

            case 2002:
                return pickGroupMonster(idx, 2);

            case 2003:
                return pickGroupMonster(idx, 3);

            case 2004:
                return pickGroupMonster(idx, 4);
        }
        return null;
    }

    /**
     * The group record keeps weights at props 2, 4, 6, 8 and 10 and the matching monster entries
     * at children 1, 3, 5, 7 and 9. Type 0 picks a child by weight; types 1 to 4 take a fixed
     * child.
     */
    private static DataRecord pickGroupMonster(int idx, int type) {
        int childIndex = 0;
        DataRecord nd = getMapMonsterGroup(idx);
        int props[] = readProps(nd, 0, 11);
        if (props == null)
            return null;
        switch (type) {
            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
                // Shift binds looser than subtraction, so this is 1 + ((type − 1) × 2): type 1
                // gives child 1, type 3 gives 5 and type 4 gives 7, leaving child 9 to the
                // weighted roll alone.
                childIndex = 1 + (type - 1 << 1);
                break;

            case 0: // '\0'
                // val is drawn against the total of the five weights and the cumulative bands
                // select the child. With weights 10, 20, 0, 0, 0 the call is randomInt(0, 30): val
                // 0..9 picks child 1 and 10..29 picks child 3. A value past the first four bands
                // goes to child 9.
                int val = MathUtils.randomInt(0, props[2] + props[4] + props[6] + props[8] + props[10]);
                if (val >= 0 && val < props[2])
                    childIndex = 1;
                else if (val >= props[2] && val < props[2] + props[4])
                    childIndex = 3;
                else if (val >= props[2] + props[4] && val < props[2] + props[4] + props[6])
                    childIndex = 5;
                else if (val >= props[2] + props[4] + props[6] && val < props[2] + props[4] + props[6] + props[8])
                    childIndex = 7;
                else
                    childIndex = 9;
                break;
        }
        if (nd == null) {
            System.err.println("PropInstance=null");
            return null;
        }
        return nd.getChild(childIndex);
    }

    /**
     * Copies count ints starting at column start into a new array. A null record, or one with
     * fewer than start + count values, prints a message to standard error and returns null, so
     * callers that index the result need a full row.
     */
    public static int[] readProps(DataRecord nd, int start, int count) {
        if (nd == null) {
            System.err.println("PropInstance=null");
            return null;
        }
        if (nd.size() < start + count) {
            System.err.println("outofArray");
            return null;
        }
        int[] result = new int[count];
        for (int i = 0; i < count; i++)
            result[i] = nd.getInt(i + start);

        return result;
    }

    /**
     * Uses columns 5 and 6 as an inclusive level range, or 7 and 8 in hard mode; a range of 5 to 8
     * becomes randomInt(5, 9).
     */
    public static int rollMonsterLevel(int idx) {
        int[] bp = getMapRow(idx);
        int min = bp[5];
        int max = bp[6];
        if (GameController.hardMode) {
            min = bp[7];
            max = bp[8];
        }
        return MathUtils.randomInt(min, max + 1);
    }

    /**
     * Fills a monster's combat stats from the scene tables: its type row in table 4 gives the hit
     * animation and, through child 1's id, a row in table 5 with the label and twelve properties.
     * level, poolId and respawns must be set before the call, since hp, attack and the aggression
     * result depend on them.
     */
    public static void initMonster(Monster target) {
        DataRecord row = GameScreen.subScreen.sceneData.getRecord(4, target.typeId);
        target.hitAnim = (byte) row.getInt(5);
        DataRecord attackNode = row.getChild(1);
        int texIdx = attackNode.getId();
        target.label = GameScreen.subScreen.sceneData.getRecord(5, texIdx).getText(0);
        DataRecord monsterNode = GameScreen.subScreen.sceneData.getRecord(5, texIdx);
        int[] props = readProps(monsterNode, 1, 12);
        // Property 0 equal to 4 sets stance 1; any other value leaves stance as it was.
        if (props[0] == 4)
            target.stance = 1;
        int hpScale = props[1];
        int attackScale = props[2];
        // Base hp and attack use a separate formula per level band, then hpScale and attackScale
        // scale them as percents. Level 10 with both scales at 100 gives hp (100 + 500) / 3 + 200
        // = 400 and attack 69 + 710 / 35 = 89.
        if (inRange(target.level, 1, 15)) {
            target.maxHp = (((target.level * target.level + target.level * 50) / 3 + 200) * hpScale) / 100;
            target.baseAttack = ((69 + (71 * target.level) / 35) * attackScale) / 100;
        } else if (inRange(target.level, 16, 30)) {
            target.maxHp = (((target.level * 2 * target.level + target.level * 50) / 3 + 200) * hpScale) / 100;
            target.baseAttack = ((75 + (72 * target.level) / 35) * attackScale) / 100;
        } else if (inRange(target.level, 31, 40)) {
            target.maxHp = (((target.level * target.level + target.level * 40) / 2 + 200) * hpScale) / 100;
            target.baseAttack = ((87 + (73 * target.level) / 35) * attackScale) / 100;
        } else if (inRange(target.level, 41, 50)) {
            target.maxHp = ((target.level * target.level + target.level * 10) - 200) * hpScale / 100;
            target.baseAttack = ((88 + (73 * target.level) / 35) * attackScale) / 100;
        } else if (inRange(target.level, 51, 60)) {
            target.maxHp = ((410 + (target.level * 3 * target.level + target.level * 314) / 20) * hpScale) / 100;
            target.baseAttack = ((50 + (target.level * target.level + target.level * 374) / 180) * attackScale) / 100;
        } else if (inRange(target.level, 61, 75)) {
            target.maxHp = ((656 + (target.level * 6 * target.level + target.level * 628) / 25) * hpScale) / 100;
            target.baseAttack = ((50 + (target.level * target.level + target.level * 388) / 180) * attackScale) / 100;
        } else if (inRange(target.level, 76, 90)) {
            target.maxHp = ((984 + (target.level * 9 * target.level + target.level * 942) / 25) * hpScale) / 100;
            target.baseAttack = ((50 + (target.level * target.level + target.level * 417) / 180) * attackScale) / 100;
        } else {
            target.maxHp = ((1640 + (target.level * 3 * target.level + target.level * 314) / 5) * hpScale) / 100;
            target.baseAttack = ((50 + (target.level * target.level + target.level * 460) / 180) * attackScale) / 100;
        }
        // Band hp is tripled, so the level-10 example ends at 1200, and the monster starts at full
        // health with attack equal to its base.
        target.maxHp *= 3;
        target.hp = target.maxHp;
        target.attack = target.baseAttack;
        // Speeds go into the same ×256 scale as positions; flee speed is twice the walk speed.
        target.walkSpeed = props[3] << 8;
        target.speed = target.walkSpeed;
        target.fleeSpeed = 2 * target.walkSpeed;
        target.attackKind = (byte) props[4];
        target.attackDelay = props[5];
        target.sightRange = (short) props[6];
        target.portraitFrame = (short) props[7];
        target.hitStatus = (byte) props[8];
        target.fleeChance = (byte) props[11];
        // Each monster gets its own hit-spark sprite, set to animation 0 and placed on its final
        // frame.
        target.hitSpark = new Sprite(GameScreen.subScreen.sceneFile, (short) 42);
        target.hitSpark.applyAnim(0);
        target.hitSpark.setFrame(target.hitSpark.getFrameCount() - 1);
        DataRecord hitNode;
        // Column 11 of the pool's table-3 row, or column 12 in hard mode, is the percent chance
        // the monster starts aggressive.
        hitNode = GameScreen.subScreen.sceneData.getRecord(3, target.poolId);
        int idx = 11;
        if (GameController.hardMode) {
            idx = 12;
        }

        int flag = hitNode.getInt(idx);
        if (chance(flag)) {
            target.aggressive = true;
            target.bornAggressive = true;
        } else {
            target.aggressive = false;
            target.bornAggressive = false;
        }
        // A respawning monster is aggressive whatever the roll gave.
        if (target.respawns) {
            target.aggressive = true;
            target.bornAggressive = true;
        }
    }

    /**
     * Puts the hero at level 60 with fixed base stats, resets player data through the Hero and
     * rebuilds derived stats. Current mp is taken from the existing mpMax before recalcStats runs,
     * and recalcStats then lowers current hp and mp to the new maxima where needed.
     */
    public static void resetGame(Hero h) {
        Hero.level = 60;
        Hero.expToNextLevel = calcLevelUpExp((short) 60);
        Hero.expCurrent = 0;
        Hero.hpBase = 450;
        Hero.mpBase = 380;
        Hero.hpCurrent = Hero.hpBase;
        Hero.mpCurrent = Hero.mpMax;
        Hero.savedHp = Hero.hpCurrent;
        Hero.savedMp = Hero.mpCurrent;
        Hero.baseAttack = 3500;
        Hero.baseDefense = 110;
        h.resetPlayerData();
        recalcStats();
    }

    /**
     * Sets starting stats for the chosen mode, clears souls and potion count, and rebuilds the
     * four item slots as empty arrays. The slots must exist before recalcStats, which reads
     * elements 0 to 3, and current hp and mp are filled only after the maxima are recomputed.
     */
    public static void initStats() {
        if (GameController.hardMode) {
            Hero.level = 60;
            Hero.expToNextLevel = calcLevelUpExp((short) 60);
            Hero.expCurrent = 0;
            Hero.hpBase = 225;
            Hero.mpBase = 195;
            Hero.baseAttack = 220;
            Hero.baseDefense = 110;
        } else {
            Hero.level = 1;
            Hero.expToNextLevel = calcLevelUpExp((short) 1);
            Hero.expCurrent = 0;
            Hero.hpBase = 100;
            Hero.mpBase = 100;
            Hero.baseAttack = 100;
            Hero.baseDefense = 50;
        }
        MainMenu.fullVersion = true;

        // Seven entries: 0 at indexes 0 and 1 and −1 elsewhere. Index 5 becomes 0 when
        // MainMenu.boughtThree is set, and rewards for quests 5, 7 and 9 set indexes 2, 3 and 4.
        Hero.equipSlots = (new byte[]{
                0, 0, -1, -1, -1, -1, -1
        });
        if (MainMenu.boughtThree)
            Hero.equipSlots[5] = 0;
        Hero.hpPotionCount = 0;
        Hero.souls = 0;
        Hero.activeSlot = 0;
        // Old slot arrays are dropped first, so the loop below always leaves exactly four.
        if (Hero.skillSlots.size() > 0) {
            Hero.skillSlots.removeAllElements();
            Hero.skillSlots = new Vector();
        }
        // An empty slot is marked by −1 in element 0, which each stat method checks before reading
        // any other element.
        for (int i = 0; i < 4; i++) {
            int[] arr = {-1, -1};
            Hero.skillSlots.addElement(arr);
        }

        recalcStats();
        Hero.hpCurrent = Hero.hpMax;
        Hero.mpCurrent = Hero.mpMax;
        Hero.savedHp = Hero.hpCurrent;
        Hero.savedMp = Hero.mpCurrent;
        return;
    }

    /**
     * Returns a damage percent: 50 when both kinds match, except kind 5, 150 for the pairs 0
     * against 4, 1 against 2, 2 against 1 and 4 against 0, and 100 otherwise. Kind 3 has no 150
     * pairing. Example: weapon 1 against armor 2 gives 150, and weapon 3 against armor 3 gives 50.
     */
    public static int getTypeMultiplier(int weaponKind, int armorKind) {
        int percent = 100;
        if (weaponKind == armorKind && weaponKind != 5)
            percent = 50;
        switch (weaponKind) {

            case 0: // '\0'
                if (armorKind == 4)
                    percent = 150;
                break;
            case 1: // '\001'
                if (armorKind == 2)
                    percent = 150;
                break;
            case 2: // '\002'
                if (armorKind == 1)
                    percent = 150;

                break;
            case 4: // '\004'
                if (armorKind == 0)
                    percent = 150;
                break;
        }
        return percent;
    }

    /**
     * Previews hp, mp, attack, defense and crit as if item replaced the slot named by item[1]: 0
     * is the basic item in slot 0, 1 the item in slot 3, 6 the one in slot 1 and 7 the one in slot
     * 2. Any other value returns the current totals. item must follow the stored slot layout, with
     * element 0 set to something other than −1.
     */
    public static int[] getBonusStats(int[] item) {
        int totals[] = {
                Hero.hpMax, Hero.mpMax, Hero.finalAttack, Hero.defense, Hero.critRate
        };
        int basicItem[] = (int[]) Hero.skillSlots.elementAt(0);
        int amulet[] = (int[]) Hero.skillSlots.elementAt(1);
        int relic[] = (int[]) Hero.skillSlots.elementAt(2);
        int weapon[] = (int[]) Hero.skillSlots.elementAt(3);
        switch (item[1]) {
            case 0: // '\0'
                totals = combineStats(item, relic, amulet, weapon);
                break;
            case 1: // '\001'
                totals = combineStats(basicItem, relic, amulet, item);
                break;

            case 6: // '\006'
                totals = combineStats(basicItem, relic, item, weapon);
                break;
            case 7: // '\007'
                totals = combineStats(basicItem, item, amulet, weapon);
                break;
        }
        return totals;
    }

    /**
     * Recomputes the five totals that recalcStats sets for hp, mp, attack, defense and crit from
     * four given slot arrays, writing nothing to Hero. Flat bonuses are summed first and each
     * percent total is applied once at the end; speed, lifesteal and the other extras are left
     * out.
     */
    private static int[] combineStats(int[] basicItem, int[] relic, int[] amulet, int[] weapon) {

        int atkPct = 100;
        int atkFlat = Hero.baseAttack;
        int mpPct = 100;
        int mpFlat = Hero.mpBase;
        int hpPct = 100;
        int hpFlat = Hero.hpBase;
        int defPct = 100;
        int defFlat = Hero.baseDefense;
        int critRate = Hero.baseCrit;
        // Basic-item columns 5 to 13 hold flat and percent pairs for hp, mp, attack and defense,
        // then crit; column 2 is the item type, where type 4 adds 5 crit and type 2 adds 5 to the
        // attack percent.
        if (basicItem[0] != -1) {
            hpFlat += basicItem[5];
            hpPct += basicItem[6];
            mpFlat += basicItem[7];
            mpPct += basicItem[8];
            atkFlat += basicItem[9];
            atkPct += basicItem[10];
            defFlat += basicItem[11];
            defPct += basicItem[12];
            critRate += basicItem[13];
            if (basicItem[2] == 4)
                critRate += 5;
            if (basicItem[2] == 2)
                atkPct += 5;
        }
        // For the three other slots, column 4 says whether column 5 is flat defense (0) or a
        // defense percent (1); the slot-1 array treats any nonzero column 4 as a percent.
        if (relic[0] != -1) {
            if (relic[4] == 0)
                defFlat += relic[5];
            if (relic[4] == 1)
                defPct += relic[5];
        }
        if (amulet[0] != -1) {
            if (amulet[4] == 0)
                defFlat += amulet[5];
            else
                defPct += amulet[5];
        }
        if (weapon[0] != -1) {
            if (weapon[4] == 0)
                defFlat += weapon[5];
            if (weapon[4] == 1)
                defPct += weapon[5];
        }
        // Example: defFlat 50 + 10 with defPct 100 + 20 gives 60 × 120 / 100 = 72.
        return (new int[]{
                hpFlat * hpPct / 100, mpFlat * mpPct / 100, atkFlat * atkPct / 100, defFlat * defPct / 100,
                critRate
        });
    }

    /**
     * Rebuilds every derived hero stat from the base values and the four slot arrays, lowers
     * current hp and mp to the new maxima and refreshes the menu's quick counts. Call it after any
     * change to base stats or slot contents.
     */
    public static void recalcStats() {
        int atkPct = 100;
        int atkFlat = Hero.baseAttack;
        int mpPct = 100;
        int mpFlat = Hero.mpBase;
        int hpPct = 100;
        int hpFlat = Hero.hpBase;
        int defPct = 100;
        int defFlat = Hero.baseDefense;
        int movePct = 100;
        int moveFlat = Hero.baseWalkSpeed;
        int critRate = Hero.baseCrit;
        int lifesteal = 0;
        int expBonus = 0;
        int shieldChance = 0;
        Hero.rageChance = 0;
        // hitElement stays 5 with no basic item; otherwise it comes from column 1 of the basic
        // item's type row in table 6.
        Hero.hitElement = 5;
        int basicItem[] = (int[]) Hero.skillSlots.elementAt(0);
        if (basicItem[0] != -1) {
            Hero.hitElement = (byte) (GameScreen.subScreen.sceneData.getRecord(6, basicItem[2])).getInt(1);
            hpFlat += basicItem[5];
            hpPct += basicItem[6];
            mpFlat += basicItem[7];
            mpPct += basicItem[8];
            atkFlat += basicItem[9];
            atkPct += basicItem[10];
            defFlat += basicItem[11];
            defPct += basicItem[12];
            critRate += basicItem[13];
            movePct += basicItem[14];
            // Basic item type 1 sets shieldChance to 10, type 3 sets rageChance to 10, type 4 adds
            // 5 crit and type 2 adds 5 to the attack percent; other types give none of these.
            if (basicItem[2] == 1)
                shieldChance = 10;
            if (basicItem[2] == 4)
                critRate += 5;
            if (basicItem[2] == 3)
                Hero.rageChance = 10;
            if (basicItem[2] == 2)
                atkPct += 5;
        }
        // The slot-3 array also adds its column 7 to the movement percent.
        int weapon[] = (int[]) Hero.skillSlots.elementAt(3);
        if (weapon[0] != -1) {
            movePct += weapon[7];
            if (weapon[4] == 0)
                defFlat += weapon[5];
            if (weapon[4] == 1)
                defPct += weapon[5];
        }
        // Column 6 of slot 1 feeds expBonus; column 6 of slot 2 feeds lifesteal below.
        int amulet[] = (int[]) Hero.skillSlots.elementAt(1);
        if (amulet[0] != -1) {
            if (amulet[4] == 0)
                defFlat += amulet[5];
            else
                defPct += amulet[5];
            expBonus += amulet[6];
        }
        int relic[] = (int[]) Hero.skillSlots.elementAt(2);
        if (relic[0] != -1) {
            if (relic[4] == 0)
                defFlat += relic[5];
            else
                defPct += relic[5];
            lifesteal += relic[6];
        }
        // Results are cast to short. Example: base hp 100 with +20 flat and +10 percent gives 120
        // × 110 / 100 = 132.
        Hero.hpMax = (short) (hpFlat * hpPct / 100);
        Hero.mpMax = (short) (mpFlat * mpPct / 100);
        // Only lowers current values; raising a maximum leaves current hp and mp where they were.
        if (Hero.hpCurrent > Hero.hpMax)
            Hero.hpCurrent = Hero.hpMax;
        if (Hero.mpCurrent > Hero.mpMax)
            Hero.mpCurrent = Hero.mpMax;
        Hero.finalAttack = (short) (atkFlat * atkPct / 100);
        Hero.defense = (short) (defFlat * defPct / 100);
        Hero.walkSpeed = moveFlat * movePct / 100;
        Hero.lifesteal = (short) lifesteal;
        Hero.expBonus = (short) expBonus;
        Hero.critRate = (short) critRate;
        Hero.shieldChance = (short) shieldChance;
        GameScreen.menu.updateQuickCounts();
    }


    /**
     * i works as a percent threshold against a roll from randomInt(0, 100); a larger i passes more
     * often, and rollItemDrop(0) passes when the roll is below 30.
     */
    public static boolean chance(int i) {
        int val = MathUtils.randomInt(0, 100);
        if (val < i)
            return true;
        return false;
    }

    /**
     * Row chosen by levelIndex; the column, 0 to 9, is returned as is.
     */
    public static int rollGearIndex(int level) {
        int idx = levelIndex(level);
        return rollIndex(gearIndexWeights[idx]);
    }

    public static int rollGearBonus(int level) {
        int idx = levelIndex(level);
        return rollIndex(gearBonusWeights[idx]);
    }

    /**
     * Rolls 0 or 1 from the evadeTable row for this level.
     */
    private static int getEvade(int level) {
        int idx = levelIndex(level);
        return rollIndex(evadeTable[idx]);
    }

    /**
     * Lists row indexes in table 13 whose column 7 equals targetType and whose column 0 is
     * nonzero, keeping only quests that are neither pending nor locked. Returns null before
     * Hero.extraWalkList exists and when nothing matches.
     */
    public static int[] findAvailableQuests(int targetType) {
        int[] result = null;
        if (Hero.extraWalkList == null)
            return null;
        Vector results = new Vector();
        int rowCount = GameScreen.subScreen.sceneData.rowCount(13);
        for (int i = 0; i < rowCount; i++) {
            DataRecord nd;
            if ((nd = GameScreen.subScreen.sceneData.getRecord(13, i)).getInt(7) == targetType && nd.getInt(0) != 0 && !isQuestActive(nd.getId()) && isQuestUnlocked(nd))
                results.addElement(new int[]{
                        i, 0
                });
        }

        if (results.size() > 0) {
            // Each quest not yet done is moved to the front, so the result lists those ahead of
            // quests already completed.
            for (int i = 0; i < results.size(); i++) {
                int arr[];
                if (!isQuestDone((arr = (int[]) results.elementAt(i))[0])) {
                    results.removeElementAt(i);
                    results.insertElementAt(arr, 0);
                }
            }

            result = new int[results.size()];
            for (int i = 0; i < results.size(); i++)
                result[i] = ((int[]) results.elementAt(i))[0];

        }
        return result;
    }

    /**
     * Kinds 0 and 2 in column 0 lock once done. Quests with id above 12 also need
     * regionOpen[column 7 + 1] to be something other than −1. Columns 2 to 4 then set a
     * prerequisite: a count of 1 means quest id column 2 must be done; otherwise at least count
     * done quests must have ids between columns 2 and 3 inclusive. Example: 5, 9, 3 needs three
     * done quests with ids 5 to 9, and a count of 0 always passes.
     */
    private static boolean isQuestUnlocked(DataRecord item) {
        int targetType;
        if (((targetType = item.getInt(0)) == 2 || targetType == 0) && isQuestDone(item.getId()))
            return false;
        if (item.getId() > 12) {
            int slot;
            if ((slot = item.getInt(7) + 1) >= 0 && slot < GameController.regionOpen.length && GameController.regionOpen[slot] == -1)
                return false;
        }
        int min = item.getInt(2);
        int max = item.getInt(3);
        int count = item.getInt(4);
        if (count == 1)
            return isQuestDone(min);
        int total = 0;
        for (int i = 0; i < Hero.extraWalkList.size(); i++) {
            int arr[];
            if ((arr = (int[]) Hero.extraWalkList.elementAt(i))[0] >= min && arr[0] <= max)
                total++;
        }

        if (total >= count) {
            return true;
        }
        return false;
    }

    /**
     * Quests 6, 8 and 10 also need quests 5, 7 and 9 done; these checks come before the
     * table-driven rules.
     */
    public static boolean canAcceptQuest(int itemId) {
        if (isQuestActive(itemId))
            return false;
        if (itemId == 6 && !isQuestDone(5))
            return false;
        if (itemId == 8 && !isQuestDone(7))
            return false;
        if (itemId == 10 && !isQuestDone(9))
            return false;
        DataRecord item = GameScreen.subScreen.sceneData.getRecord(13, itemId);
        return isQuestUnlocked(item);
    }

    /**
     * Pending entries are {quest id, target count, progress}; only element 0 is compared here.
     */
    public static boolean isQuestActive(int targetId) {
        for (int i = 0; i < Hero.pendingWalkList.size(); i++) {
            int arr[];
            if ((arr = (int[]) Hero.pendingWalkList.elementAt(i))[0] == targetId)
                return true;
        }

        return false;
    }

    /**
     * Done quests are kept in Hero.extraWalkList, matched by element 0.
     */
    public static boolean isQuestDone(int questId) {
        for (int i = 0; i < Hero.extraWalkList.size(); i++)
            if (questId == ((int[]) Hero.extraWalkList.elementAt(i))[0])
                return true;

        return false;
    }

    /**
     * Adds a pending entry {id, target from column 11, progress 0}; a second call for a quest
     * already pending does nothing. Quests 5, 7, 9, 11 and 12 open regions 2 to 6, and quest 12
     * also calls Hero.useItemSlot(9). The tracked target, the selected NPC and the board state are
     * refreshed last so they see the new entry.
     */
    public static void addQuest(int questId) {
        if (isQuestActive(questId))
            return;
        DataRecord item = GameScreen.subScreen.sceneData.getRecord(13, questId);
        int arr[] = {
                questId, item.getInt(11), 0
        };
        // With column 9 at 0 the target is 0, so progress already equals target and the quest
        // counts as ready at once.
        if (item.getInt(9) == 0)
            arr = (new int[]{
                    questId, 0, 0
            });
        // keep the queue sorted by quest id
        if (Hero.pendingWalkList.size() == 0)
            Hero.pendingWalkList.addElement(arr);
        else {
            // The ends are checked first: an id below the head goes in front and one above the
            // tail goes last; otherwise the scan finds the gap between two neighbours. Ids never
            // tie because pending quests are rejected above.
            int arr2[] = (int[]) Hero.pendingWalkList.elementAt(0);
            if (arr[0] < arr2[0])
                Hero.pendingWalkList.insertElementAt(arr, 0);
            else {
                arr2 = (int[]) Hero.pendingWalkList.elementAt(Hero.pendingWalkList.size() - 1);
                if (arr[0] > arr2[0]) {
                    Hero.pendingWalkList.addElement(arr);
                } else {
                    boolean inserted = false;
                    for (int i = 0; i < Hero.pendingWalkList.size() - 1; i++) {
                        int arr3[] = (int[]) Hero.pendingWalkList.elementAt(i);
                        int arr4[] = (int[]) Hero.pendingWalkList.elementAt(i + 1);
                        if (arr[0] > arr3[0] && arr[0] < arr4[0]) {
                            Hero.pendingWalkList.insertElementAt(arr, i + 1);
                            inserted = true;
                            break;
                        }
                    }

                    if (!inserted)
                        Hero.pendingWalkList.addElement(arr);
                }
            }
        }
        switch (questId) {
            case 5: // '\005'
                GameController.regionOpen[2] = 1;
                break;

            case 7: // '\007'
                GameController.regionOpen[3] = 1;
                break;

            case 9: // '\t'
                GameController.regionOpen[4] = 1;
                break;

            case 11: // '\013'
                GameController.regionOpen[5] = 1;
                break;
            case 12: // '\f'
                GameController.regionOpen[6] = 1;
                Hero.useItemSlot(9);
                break;
        }
        updateCurrentTarget();
        selectNpc(GameController.trackedId);
        updateQuestStatus();
        return;
    }

    /**
     * Moves the quest's entry from the pending list to the done list, adding it only the first
     * time, then pays the reward. Experience and gold come from columns 13 and 15, or 17 and 19 in
     * hard mode; each nonzero amount adds a labelled part ending in '|' to the reward text, which
     * is wrapped at width 132 for display. Collection quests, column 9 equal to 2, consume column
     * 11 of item column 10, and completing quest 4 saves to slot 0.
     */
    public static void completeQuest(int questId) {
        int i = 0;
        while (i < Hero.pendingWalkList.size()) {
            int arr[];
            if ((arr = (int[]) Hero.pendingWalkList.elementAt(i))[0] == questId) {
                Hero.pendingWalkList.removeElementAt(i);
                if (!isQuestDone(questId))
                    Hero.extraWalkList.addElement(arr);
                break;
            }
            i++;
        }
        String rewardInfo = "";
        DataRecord quest = GameScreen.subScreen.sceneData.getRecord(13, questId);
        int idx1 = 0;
        if (GameController.hardMode)
            idx1 = 4;
        int expCount = quest.getInt(idx1 + 13);
        int goldCount = quest.getInt(idx1 + 15);
        if (expCount > 0)
            rewardInfo = (new StringBuffer(String.valueOf(rewardInfo))).append(expCount).append("经验值").append("|").toString();
        if (goldCount > 0)
            rewardInfo = (new StringBuffer(String.valueOf(rewardInfo))).append(goldCount).append("金币").append("|")
                    .toString();
        Hero.gainExperience(expCount);
        ShopManager.addProgress(goldCount);
        rewardInfo = (new StringBuffer(String.valueOf(rewardInfo))).append(grantQuestReward(questId)).toString();
        GameController.rewardTexts = TextRenderer.wrapText(rewardInfo, '|', 132);
        if (quest.getInt(9) == 2)
            ShopManager.consumeItem(quest.getInt(10), quest.getInt(11));
        updateCurrentTarget();
        updateQuestStatus();
        if (questId == 4)
            GameController.saveGame(0);
        // Kind 1 quests count toward 100 and kind 2 toward 9; on reaching its threshold each calls
        // Hero.useItemSlot with 14 or 13, and again on every later completion since the counters
        // keep rising.
        if (quest.getInt(0) == 1) {
            MainMenu.keyQuestCount++;
            if (MainMenu.keyQuestCount >= 100)
                Hero.useItemSlot(14);
        } else if (quest.getInt(0) == 2) {
            MainMenu.freeQuestCount++;
            if (MainMenu.freeQuestCount >= 9)
                Hero.useItemSlot(13);
        }
        return;
    }

    /**
     * Creates the gem, announces its table-10 name, and either records it in
     * MainMenu.specialItemIds (ids 73 and 108) or grants it. Every branch returns an empty string,
     * so a gem adds nothing to the reward text.
     */
    private static String grantGem(int gemId) {
        String result = "";
        int inv[] = ShopManager.createGem(gemId);
        DataRecord item = GameScreen.subScreen.sceneData.getRecord(10, inv[2]);
        String name = item.getText(0);
        String msg = (new StringBuffer("获得")).append(name).append("1个").toString();
        GameScreen.subScreen.addMessage(msg);
        if (gemId == 73) {
            MainMenu.specialItemIds[0] = 73;
            result = "";
        } else if (gemId == 108) {
            MainMenu.specialItemIds[1] = 108;
            result = "";
        } else {
            ShopManager.grantItem(inv);
        }
        return result;
    }

    /**
     * Grants a quest's fixed reward and returns text naming it for the reward dialog; a quest with
     * no case here grants nothing and returns an empty string.
     */
    private static String grantQuestReward(int questId) {
        String result = "";
        switch (questId) {
            case 3: // '\003'
                result = (new StringBuffer(String.valueOf(result))).append(grantGem(73)).toString();
                break;

            case 4: // '\004'
                result = (new StringBuffer(String.valueOf(result))).append(grantGem(108)).toString();
                break;

            // In hard mode quests 5, 7 and 9 add one to the potion count and append its name;
            // normal mode appends a skill name instead. Both modes then set equipSlots 2, 3 or 4
            // to 0.
            case 5: // '\005'
                if (GameController.hardMode) {
                    Hero.hpPotionCount++;
                    result = (new StringBuffer(String.valueOf(result))).append("魂咒").toString();
                } else {
                    result = (new StringBuffer(String.valueOf(result))).append("治愈之心").toString();
                }
                Hero.equipSlots[2] = 0;
                break;

            case 7: // '\007'
                if (GameController.hardMode) {
                    Hero.hpPotionCount++;
                    result = (new StringBuffer(String.valueOf(result))).append("魂咒").toString();
                } else {
                    result = (new StringBuffer(String.valueOf(result))).append("破邪之刃").toString();
                }
                Hero.equipSlots[3] = 0;
                break;

            case 9: // '\t'
                if (GameController.hardMode) {
                    Hero.hpPotionCount++;
                    result = (new StringBuffer(String.valueOf(result))).append("魂咒").toString();
                } else {
                    result = (new StringBuffer(String.valueOf(result))).append("天界圣火").toString();
                }
                Hero.equipSlots[4] = 0;
                break;

            // Quest 16 gives a weapon for the hero's current stage with bonus 1.
            case 16: // '\020'
            {
                int level = ShopManager.stageOf(Hero.level);
                int arr[] = ShopManager.createWeapon(level, 1);
                ShopManager.grantItem(arr);
                DataRecord item = GameScreen.subScreen.sceneData.getRecord(10, arr[2]);
                String txt = item.getText(0);
                result = (new StringBuffer(String.valueOf(result))).append(txt).toString();
                break;
            }

            // Hard mode builds a random basic item with two random equipment upgrades, each at a
            // level from 0 up to the hero's stage; normal mode gives random equipment at level 7.
            // Quest 31 below does the same with three upgrades, or at level 3 in normal mode.
            case 23: // '\027'
                if (GameController.hardMode) {
                    int mainKind = MathUtils.randomInt(0, 5);
                    int mainParams[] = ShopManager.createBasicItem(mainKind);
                    for (int i = 0; i < 2; i++) {
                        int addon[] = ShopManager.createEquipment(MathUtils.randomInt(0, 5),
                                MathUtils.randomInt(0, ShopManager.stageOf(Hero.level)));
                        ShopManager.applyEnhanceLevel(mainParams, addon);
                    }

                    ShopManager.grantItem(mainParams);
                    DataRecord item1 = GameScreen.subScreen.sceneData.getRecord(10, mainParams[2]);
                    String txt = item1.getText(0);
                    result = (new StringBuffer(String.valueOf(result))).append(txt).toString();
                } else {
                    int rolled = MathUtils.randomInt(0, 5);
                    int arr[] = ShopManager.createEquipment(rolled, 7);
                    ShopManager.grantItem(arr);
                    DataRecord item = GameScreen.subScreen.sceneData.getRecord(10, arr[2]);
                    String txt = item.getText(0);
                    result = (new StringBuffer(String.valueOf(result))).append(txt).toString();
                }
                break;

            case 31: // '\037'
                if (GameController.hardMode) {
                    int mainKind = MathUtils.randomInt(0, 5);
                    int itemParams[] = ShopManager.createBasicItem(mainKind);
                    for (int i = 0; i < 3; i++) {
                        int partParams[] = ShopManager.createEquipment(MathUtils.randomInt(0, 5),
                                MathUtils.randomInt(0, ShopManager.stageOf(Hero.level)));
                        ShopManager.applyEnhanceLevel(itemParams, partParams);
                    }

                    ShopManager.grantItem(itemParams);
                    DataRecord item1 = GameScreen.subScreen.sceneData.getRecord(10, itemParams[2]);
                    String txt = item1.getText(0);
                    result = (new StringBuffer(String.valueOf(result))).append(txt).toString();
                } else {
                    int rolled = MathUtils.randomInt(0, 5);
                    int arr[] = ShopManager.createEquipment(rolled, 3);
                    ShopManager.grantItem(arr);
                    DataRecord item = GameScreen.subScreen.sceneData.getRecord(10, arr[2]);
                    String txt = item.getText(0);
                    result = (new StringBuffer(String.valueOf(result))).append(txt).toString();
                }
                break;

            // Quests 34 and 41 give random equipment at levels 8 and 9 in hard mode, and 4 and 5
            // in normal mode.
            case 34: // '"'
                if (GameController.hardMode) {
                    int rolled = MathUtils.randomInt(0, 5);
                    int arr[] = ShopManager.createEquipment(rolled, 8);
                    ShopManager.grantItem(arr);
                    DataRecord item = GameScreen.subScreen.sceneData.getRecord(10, arr[2]);
                    String txt = item.getText(0);
                    result = (new StringBuffer(String.valueOf(result))).append(txt).toString();
                } else {
                    int rolled = MathUtils.randomInt(0, 5);
                    int arr[] = ShopManager.createEquipment(rolled, 4);
                    ShopManager.grantItem(arr);
                    DataRecord item = GameScreen.subScreen.sceneData.getRecord(10, arr[2]);
                    String txt = item.getText(0);
                    result = (new StringBuffer(String.valueOf(result))).append(txt).toString();
                }
                break;

            case 41: // ')'
                if (GameController.hardMode) {
                    int rolled = MathUtils.randomInt(0, 5);
                    int arr[] = ShopManager.createEquipment(rolled, 9);
                    ShopManager.grantItem(arr);
                    DataRecord item = GameScreen.subScreen.sceneData.getRecord(10, arr[2]);
                    String txt = item.getText(0);
                    result = (new StringBuffer(String.valueOf(result))).append(txt).toString();
                } else {
                    int rolled = MathUtils.randomInt(0, 5);
                    int arr[] = ShopManager.createEquipment(rolled, 5);
                    ShopManager.grantItem(arr);
                    DataRecord item = GameScreen.subScreen.sceneData.getRecord(10, arr[2]);
                    String txt = item.getText(0);
                    result = (new StringBuffer(String.valueOf(result))).append(txt).toString();
                }
                break;
            case 42: // '*'
                GameScreen.subScreen.addMessage("获得魂咒1个");
                Hero.hpPotionCount++;
                result = (new StringBuffer(String.valueOf(result))).append("魂咒").toString();
                break;
        }
        return result;
    }

    /**
     * Quests 3 and 4 show their text in either mode. For 5, 7 and 9 the text is shown only in
     * normal mode; in hard mode each case falls through into the next, whose own mode check also
     * fails, so nothing is shown.
     */
    public static void showLearnMessage(int questId) {
        String msg;
        switch (questId) {
            case 3: // '\003'
                msg = "获得惊世之剑";
                GameController.showText(msg);
                break;
            case 4: // '\004'
                msg = "获得天使护符";
                GameController.showText(msg);
                break;
            case 5: // '\005'
                if (!GameController.hardMode) {
                    msg = "学会治愈之心";
                    GameController.showText(msg);
                    break;
                }
            case 7: // '\007'
                if (!GameController.hardMode) {
                    msg = "学会破邪之刃";
                    GameController.showText(msg);
                    break;
                }
            case 9: // '\t'
                if (!GameController.hardMode) {
                    msg = "学会天界圣火";
                    GameController.showText(msg);
                }
                break;
        }
        return;
    }

    /**
     * Saved chest entries are {zone id, then four ints per chest}; the returned copy leaves out
     * the zone id. Returns null when the zone has no entry.
     */
    public static int[] getSavedChests(int zoneId) {
        for (int i = 0; i < GameController.savedChests.size(); i++) {
            int arr[];
            if ((arr = (int[]) GameController.savedChests.elementAt(i))[0] != zoneId) {
                continue;
            }

            int result[] = new int[arr.length - 1];
            System.arraycopy(arr, 1, result, 0, result.length);
            return result;
        }

        return null;
    }

    /**
     * Handles the hero using an object by its kind. Kind 9 clears the boss and spawn state and
     * changes to scene 11; kind 4 activates the portal for the current map and sets menu state 10;
     * kind 6 offers an item from table 20 once and starts its script. Any other kind is a chest:
     * it opens, is marked in the save data and grants a rolled item.
     */
    public static void useObject(Trap c) {
        if (!c.isEnabled())
            return;
        if (c.kind == 9) {
            MonsterAi.lastBossKilled = -1;
            GameController.resetSpawn = true;
            GameController.spawnMapId = 0;
            GameScreen.instance.changeScene(11);
            return;
        } else if (c.kind == 4) {
            int idx = 0;
            // Finds the current map among the six portalMaps entries; idx ends at −1 when it is
            // absent and no portal is activated.
            do {
                if (idx >= 6) {
                    idx = -1;
                    break;
                }
                if (GameScreen.defaultParam == GameController.portalMaps[idx]) {
                    break;
                }
                idx++;
            } while (true);

            if (idx != -1)
                GameController.portalActive[idx] = 1;
            GameScreen.menu.setState((byte) 10);
            return;
        } else if (c.kind == 6) {
            // Animation 1 marks an object already used, so later uses do nothing.
            if (c.getAnimIndex() == 1)
                return;
            c.applyAnim(1);
            // The row in table 20 is objectId − 3000. Only the first nonzero of its four item
            // columns is offered, with column 4 as the count.
            DataRecord npcInfo = GameScreen.subScreen.sceneData.getRecord(20, c.objectId - 3000);
            DataRecord itemNode = npcInfo.getChild(1);
            for (int idx = 0; idx < 4; idx++) {
                int itemId;
                if ((itemId = itemNode.getInt(idx)) == 0)
                    continue;
                Hero.pendingItem = itemId;
                Hero.pendingSlot = idx;
                Hero.pendingCount = itemNode.getInt(4);
                Hero.pendingFlag = true;
                // The script is pushed with the current animation index, which is 1 after the
                // applyAnim call above.
                GameController.scriptRunner.push(c.getAnimIndex());
                GameController.scriptRunner.setWait(0);
                return;
            }

            return;
        }

        c.applyAnim(1);
        // mark this chest as opened in the saved events of the current map
        for (int i = 0; i < GameController.savedChests.size(); i++) {
            int arr[];
            if ((arr = (int[]) GameController.savedChests.elementAt(i))[0] != GameScreen.defaultParam)
                continue;
            // Each chest takes four ints: x and y in unscaled pixels, then the opened flag. The
            // chest at this trap's position gets its flag set to 1.
            for (int j = 0; j < (arr.length - 1) / 4; j++) {
                if (arr[1 + (j << 2)] != c.getPosX() >> 8 || arr[1 + (j << 2) + 1] != c.getPosY() >> 8)
                    continue;
                arr[3 + (j << 2)] = 1;
                break;
            }

            // The updated array is stored back as a fresh copy in the same position of
            // savedChests.
            int arr2[] = new int[arr.length];
            System.arraycopy(arr, 0, arr2, 0, arr.length);
            GameController.savedChests.setElementAt(arr2, i);
        }

        int[] data = null;
        // The chest's loot row is objectId − 1000 in table 15; its column 14 is the enhancement
        // count or bonus used below.
        int id = c.objectId - 1000;
        DataRecord nd = GameScreen.subScreen.sceneData.getRecord(15, id);
        DataRecord entry = null;
        // Hard-mode loot sits at children 1 to 6 and normal loot at 7 to 12; the first non-null
        // child sets foundIndex and so the loot kind.
        int firstIndex = 1;
        if (!GameController.hardMode) {
            firstIndex = 7;
        }
        System.out.println((new StringBuffer("firstindex=")).append(firstIndex).toString());
        int foundIndex = 0;
        for (int phase = firstIndex; phase < firstIndex + 6; phase++) {
            if ((entry = nd.getChild(phase)) != null) {
                foundIndex = phase;
                break;
            }
        }
        // r is drawn once and used as the level for every gem and equipment roll of a basic item.
        int r = MathUtils.randomInt(10, 101);
        switch (foundIndex) {
            case 1: // '\001'
            case 7: // '\007'
                // The basic item comes from the child's first grandchild id and is upgraded
                // column-14 times with random gems.
                data = ShopManager.createBasicItem(entry.getChild(0).getId());
                int number;
                if ((number = nd.getInt(14)) > 0)
                    for (int i = 0; i < number; i++)
                        ShopManager.applyEnhanceLevel(data, ShopManager.createEquipment(rollGemType(r), rollEquipmentLevel(r)));
                break;

            case 2: // '\002'
            case 8: // '\b'
                // The grandchild id serves as the level for rollGearIndex; column 14 is passed as
                // the weapon bonus.
                int type = rollGearIndex(entry.getChild(0).getId());
                int weaponBonus;
                if ((weaponBonus = nd.getInt(14)) == 1) {
                    getEvade(r);
                    data = ShopManager.createWeapon(type, weaponBonus);
                } else {
                    data = ShopManager.createWeapon(type, weaponBonus);
                }
                break;

            case 3: // '\003'
            case 9: // '\t'

                // The id packs kind in its tens and level minus one in its units: id 23 gives kind
                // 2 at level 4.
                data = ShopManager.createEquipment(entry.getId() / 10, entry.getId() % 10 + 1);
                break;
            case 4: // '\004'
            case 10: // '\n'
                int consumableId = entry.getId();
                data = ShopManager.createConsumable(consumableId);
                break;

            case 5: // '\005'
            case 11: // '\013'
                int relicId = entry.getId();
                System.out.println((new StringBuffer("胸甲ID=")).append(entry.getId()).toString());
                int relicBonus;
                relicBonus = nd.getInt(14);
                data = ShopManager.createRelic(relicId, relicBonus);
                break;
            case 6: // '\006'
            case 12: // '\f'
                int amuletId = entry.getId();
                int amuletBonus;
                amuletBonus = nd.getInt(14);
                data = ShopManager.createAmulet(amuletId, amuletBonus);

                break;
        }
        // The label is built from a copy shifted by one slot, the stored slot layout, while
        // grantItem receives the unshifted array.
        int data2[] = new int[data.length + 1];
        System.arraycopy(data, 0, data2, 1, data.length);
        String txt = ShopManager.getItemLabel(data2);
        String msg = (new StringBuffer("获得")).append(txt).append("1个").toString();
        GameScreen.subScreen.addMessage(msg);
        String arr[] = TextRenderer.wrapText(txt, '|', 132);
        GameController.showRewards(arr);
        ShopManager.grantItem(data);
    }

    /**
     * Keeps a creature inside the map, whose size is mapWidth and mapHeight times tileHeight in
     * unscaled pixels. A creature on or past an edge is placed on it and its velocity on that axis
     * is reversed, with both reversed at a corner; anything strictly inside is left alone.
     */
    public static void clampToBounds(Creature t) {
        int x = t.getPosX() >> 8;
        int y = t.getPosY() >> 8;
        int maxX = TileMap.mapWidth * TileMap.tileHeight;
        int maxY = TileMap.mapHeight * TileMap.tileHeight;
        if (x > 0 && x < maxX) {
            if (y > 0 && y < maxY) {
                return;
            }
            if (y <= 0)
                t.setPosition(t.getPosX(), 0);
            if (y >= maxY)
                t.setPosition(t.getPosX(), maxY << 8);
            t.velocityY = -t.velocityY;
            return;
        }
        if (x <= 0)
            t.setPosition(0, t.getPosY());
        if (x >= maxX)
            t.setPosition(maxX << 8, t.getPosY());
        if (y > 0 && y < maxY) {
            t.velocityX = -t.velocityX;
            return;
        }
        if (y <= 0)
            t.setPosition(t.getPosX(), 0);
        if (y >= maxY)
            t.setPosition(t.getPosX(), maxY << 8);
        t.velocityY = -t.velocityY;
        t.velocityX = -t.velocityX;
    }

    /**
     * Totals achievePoints over entries whose unlocked flag is exactly 1.
     */
    public static int sumAchievePoints() {
        int sum = 0;
        for (int i = 0; i < MainMenu.achieveUnlocked.length; i++)
            if (MainMenu.achieveUnlocked[i] == 1)
                sum += MainMenu.achievePoints[i];

        return sum;
    }

    /**
     * Finds the object the hero can use at pixel point (x, y), which is unscaled, unlike sprite
     * positions. A kind-9 object within one tile on each axis, or a kind-4 object whose tile plus
     * one of seven offsets matches, wins first; then, on any map but 0, that map's portal is
     * activated. Otherwise three cells ahead along dir are searched for a kind-3 object at
     * animation 0 or a kind-6 object not at animation 4.
     */
    public static Trap findNearbyObject(int x, int y, int dir) {
        Trap facing = null;
        // Directions outside 0..3 fall back to 0.
        if (dir > 3 || dir < 0)
            dir = 0;
        // Tile offsets from a kind-4 object's tile: its own row from −1 to 1, and the row below
        // from −2 to 1.
        int targets[][] = {
                {
                        -1, 0
                }, {
                0, 0
        }, {
                1, 0
        }, {
                -2, 1
        }, {
                -1, 1
        }, {
                0, 1
        }, {
                1, 1
        }
        };
        // The kind-9 match breaks this loop directly, since its break is not inside an inner loop.
        search:
        for (int i = 0; i < GameController.traps.size(); i++) {
            Trap trap;
            if ((trap = (Trap) GameController.traps.elementAt(i)).kind == 9) {
                int trapX = (trap.getPosX() >> 8) / TileMap.tileHeight;
                int trapY = (trap.getPosY() >> 8) / TileMap.tileHeight;
                int cellX = x / TileMap.tileHeight;
                int cellY = y / TileMap.tileHeight;
                if (MathUtils.abs(trapX - cellX) <= 1 && MathUtils.abs(trapY - cellY) <= 1) {
                    facing = trap;
                    break;
                }
            }
            if (trap.kind == 4) {
                for (int k = 0; k < targets.length; k++)
                    if (x / TileMap.tileHeight == ((trap.getPosX() >> 8)
                            + targets[k][0] * TileMap.tileHeight) / TileMap.tileHeight &&
                            y / TileMap.tileHeight == ((trap.getPosY() >> 8) +
                                    targets[k][1] * TileMap.tileHeight) / TileMap.tileHeight) {
                        facing = trap;
                        break search;
                    }

            }
        }

        // Column 0 of the current map's table-2 row names the portal to activate.
        if (facing != null) {
            if (GameScreen.defaultParam != 0) {
                int doorId;
                DataRecord doorNode = GameScreen.subScreen.sceneData.getRecord(2, GameScreen.defaultParam);
                doorId = doorNode.getInt(0);
                GameController.portalActive[doorId] = 1;
            }
            return facing;
        }
        // Three (dx, dy) pairs per direction, the cell straight ahead and then its two side
        // neighbours: direction 0 looks at the row above, 1 the column to the right, 2 the row
        // below and 3 the column to the left.
        int doorTargets[][] = {
                {
                        0, -1, -1, -1, 1, -1
                }, {
                1, 0, 1, -1, 1, 1
        }, {
                0, 1, -1, 1, 1, 1
        }, {
                -1, 0, -1, -1, -1, 1
        }
        };
        for (int j = 0; j < 3; j++) {
            int x1 = x / TileMap.tileHeight;
            int y1 = y / TileMap.tileHeight;
            int x2 = x1 + doorTargets[dir][j << 1];
            int y2 = y1 + doorTargets[dir][(j << 1) + 1];
            for (int n = 0; n < GameController.traps.size(); n++) {
                Trap npc;
                // Skips all kinds but 3 and 6, kind-3 objects not at animation 0 and kind-6
                // objects at animation 4.
                if ((npc = (Trap) GameController.traps.elementAt(n)).kind != 3 && npc.kind != 6 || npc.kind == 3 && npc.getAnimIndex() != 0 || npc.kind == 6 && npc.getAnimIndex() == 4)
                    continue;
                for (int k = 0; k < npc.cells.length; k++) {
                    int slotX = npc.cells[k][0];
                    int slotY = npc.cells[k][1];
                    slotX = (slotX >> 8) / TileMap.tileHeight;
                    slotY = (slotY >> 8) / TileMap.tileHeight;
                    if (slotX == x2 && slotY == y2)
                        return npc;
                }

            }

        }

        return null;
    }

    /**
     * Returns the first row in table 14 whose column 0 equals id, or −1.
     */
    public static int findPortraitRow(int id) {
        int rowCount = GameScreen.subScreen.sceneData.rowCount(14);
        for (int row = 0; row < rowCount; row++) {
            DataRecord nd;
            int value;
            nd = GameScreen.subScreen.sceneData.getRecord(14, row);
            value = nd.getInt(0);
            if (value == id) {
                return row;
            }
        }

        return -1;
    }

    /**
     * Sets Angel.boardState to 2 when a pending quest of nonzero kind has reached its target, to 1
     * when some open region offers an available quest not yet done, and to 0 otherwise. Regions
     * are checked from index 1 and the scan stops at the first one still −1; region i offers
     * quests of type i − 1.
     */
    public static void updateQuestStatus() {
        Angel.boardState = 0;
        for (int i = 0; i < Hero.pendingWalkList.size(); i++) {
            int arr[] = (int[]) Hero.pendingWalkList.elementAt(i);
            if (arr[1] == arr[2]) {
                DataRecord nd = GameScreen.subScreen.sceneData.getRecord(13, arr[0]);
                if (nd.getInt(0) != 0) {
                    Angel.boardState = 2;
                    return;
                }
            }
        }

        boolean flag = false;
        int i = 1;
        do {
            int arr[];
            do {
                if (i >= GameController.regionOpen.length || GameController.regionOpen[i] == -1)
                    break;
                if ((arr = findAvailableQuests(i - 1)) != null) {
                    for (int j = 0; j < arr.length; j++)
                        if (!isQuestDone(arr[j])) {
                            flag = true;
                            break;
                        }

                    if (flag)
                        break;
                }
                i++;
            } while (true);
            break;
        } while (true);
        if (flag)
            Angel.boardState = 1;
    }

    /**
     * Finds the first enabled Angel within two tiles of the hero by Manhattan distance, the
     * thirteen offsets below, and stores it with its id. Both are cleared first, so they stay null
     * and −1 when no Angel is close or there is no hero.
     */
    public static void findNearbyAngel() {
        Angel.nearbyId = -1;
        Angel.nearbyNpc = null;
        if (GameController.hero == null)
            return;
        int dirs[][] = {
                {
                        0, -2
                }, {
                -1, -1
        }, {
                0, -1
        }, {
                1, -1
        }, {
                -2, 0
        }, {
                -1, 0
        }, {
                0, 0
        }, {
                1, 0
        }, {
                2, 0
        }, {
                -1, 1
        }, {
                0, 1
        }, {
                1, 1
        }, {
                0, 2
        }
        };
        int x = (GameController.hero.getPosX() >> 8) / TileMap.tileHeight;
        int y = (GameController.hero.getPosY() >> 8) / TileMap.tileHeight;
        for (int i = 0; i < GameController.gameObjects.size(); i++) {
            Object obj = GameController.gameObjects.elementAt(i);
            Angel angel;
            if (obj instanceof Angel && (angel = (Angel) obj).isEnabled()) {
                int x2 = (angel.getPosX() >> 8) / TileMap.tileHeight;
                int y2 = (angel.getPosY() >> 8) / TileMap.tileHeight;
                for (int j = 0; j < dirs.length; j++)
                    if (x == x2 + dirs[j][0] && y == y2 + dirs[j][1]) {
                        Angel.nearbyId = angel.objectId;
                        Angel.nearbyNpc = angel;
                        return;
                    }

            }
        }

    }

    /**
     * Counts one picked-up item toward each pending collection quest, column 9 equal to 2, that
     * wants itemId in column 10 and is not full. A quest reaching its target is announced in
     * yellow, moved to the head of the pending list and, for quests 15, 22 and 26 not done before,
     * gets an extra dialog.
     */
    public static void advanceQuest(int itemId) {
        for (int i = 0; i < Hero.pendingWalkList.size(); i++) {
            int arr[] = (int[]) Hero.pendingWalkList.elementAt(i);
            DataRecord nd;
            nd = GameScreen.subScreen.sceneData.getRecord(13, arr[0]);
            if (nd.getInt(9) != 2)
                continue;
            if (nd.getInt(10) == itemId && arr[2] < arr[1]) {
                arr[2]++;
                if (arr[2] >= arr[1]) {
                    arr[2] = arr[1];

                    String msg = (new StringBuffer("《")).append(nd.getText(1)).append("》已完成！")
                            .toString();
                    GameScreen.subScreen.setMessage(msg, 0xffff00);
                    Hero.pendingWalkList.removeElementAt(i);
                    Hero.pendingWalkList.insertElementAt(arr, 0);
                    switch (arr[0]) {
                        case 15: // '\017'
                            if (!isQuestDone(arr[0])) {
                                GameController.showDialog(1, null,
                                        "收集到足够的铁了！我太厉害了！回去告诉莉莉~！也让她高兴下！");
                            }
                            break;

                        case 22: // '\026'
                            if (!isQuestDone(arr[0])) {
                                GameController.showDialog(1, null,
                                        "杀了这么多的骷髅……是不是应该回去做一下补给呢……");
                            }
                            break;

                        case 26: // '\032'
                            if (!isQuestDone(arr[0])) {
                                GameController.showDialog(1, null,
                                        "狂暴哥布林果然厉害……要不要再去弄些高级的装备呢？");
                            }
                            break;
                    }
                }
            }
        }

    }

    /**
     * True when some unfinished collection quest still needs itemId.
     */
    public static boolean hasPendingQuest(int itemId) {
        for (int i = 0; i < Hero.pendingWalkList.size(); i++) {
            int arr[];
            DataRecord nd;
            if ((arr = (int[]) Hero.pendingWalkList.elementAt(i))[2] < arr[1]) {
                nd = GameScreen.subScreen.sceneData.getRecord(13, arr[0]);
                if (nd.getInt(9) == 2 && nd.getInt(10) == itemId)
                    return true;
            }
        }

        return false;
    }

    /**
     * Returns the id of the first ready pending quest whose column 6 is 17, or −1.
     */
    public static int findActiveQuest() {
        for (int i = 0; i < Hero.pendingWalkList.size(); i++) {
            int arr[] = (int[]) Hero.pendingWalkList.elementAt(i);
            DataRecord nd;
            nd = GameScreen.subScreen.sceneData.getRecord(13, arr[0]);
            if (nd.getInt(6) != 17)
                continue;
            if (arr[1] == arr[2])
                return arr[0];
        }

        return -1;
    }

    /**
     * Leaves Angel.trackedNpc unchanged when the list is null or no NPC has the id.
     */
    public static void selectNpc(int targetId) {
        if (GameController.npcs == null)
            return;
        for (int i = 0; i < GameController.npcs.size(); i++) {
            Angel angel;
            if ((angel = (Angel) GameController.npcs.elementAt(i)).objectId == targetId) {
                Angel.trackedNpc = angel;
                break;
            }
        }
    }

    /**
     * Picks the NPC id to track: a ready pending quest that is not a collection quest gives its
     * column 6; failing that, the first available quest that is not a collection quest gives its
     * column 5; otherwise −1. Offering quest 5, 6, 8 or 10 also saves to slot 0.
     */
    public static void updateCurrentTarget() {
        for (int i = 0; i < Hero.pendingWalkList.size(); i++) {
            int arr[];
            if ((arr = (int[]) Hero.pendingWalkList.elementAt(i))[1] == arr[2]) {
                DataRecord nd = GameScreen.subScreen.sceneData.getRecord(13, arr[0]);
                if (nd.getInt(9) != 2) {
                    GameController.trackedId = nd.getInt(6);
                    selectNpc(GameController.trackedId);
                    return;
                }
            }
        }

        int rowCount = GameScreen.subScreen.sceneData.rowCount(13);
        for (int i = 0; i < rowCount; i++) {
            DataRecord nd;
            nd = GameScreen.subScreen.sceneData.getRecord(13, i);
            if (isQuestActive(nd.getId()) || isQuestDone(nd.getId()) || !isQuestUnlocked(nd) || nd.getInt(9) == 2)
                continue;
            GameController.trackedId = nd.getInt(5);
            selectNpc(GameController.trackedId);
            int itemIdx;
            if ((itemIdx = nd.getId()) == 5 || itemIdx == 6 || itemIdx == 8 || itemIdx == 10)
                GameController.saveGame(0);
            return;
        }

        GameController.trackedId = -1;
    }

    /**
     * Creates boss typeIdx (0 to 4) at unscaled pixel point (x, y) from the parallel boss tables,
     * adds it to gameObjects and enemies and clears the spawn-reset flag. Hp is tripled like an
     * ordinary monster's, so boss 0 starts at 13858 × 3 = 41574, or 90000 when eventArgA is 0;
     * attack is always 500.
     */
    public static void spawnBoss(int typeIdx, int x, int y) {
        Monster monster = new Monster(GameScreen.subScreen.sceneFile, bossActorIds[typeIdx]);
        monster.stance = 2;
        monster.castTarget = typeIdx;
        monster.setPosition(x << 8, y << 8);
        monster.setEnabled(true);
        monster.setFrame(0);
        monster.level = bossLevels[typeIdx];
        monster.maxHp = bossBaseHp[typeIdx];
        if (GameController.eventArgA == 0)
            monster.maxHp = 30000;
        monster.baseAttack = 500;
        GameController.resetSpawn = false;
        monster.visible = true;
        monster.maxHp *= 3;
        monster.hp = monster.maxHp;
        monster.attack = monster.baseAttack;
        monster.hitSpark = new Sprite(GameScreen.subScreen.sceneFile, (short) 42);
        monster.hitSpark.applyAnim(0);
        monster.hitSpark.setFrame(monster.hitSpark.getFrameCount() - 1);
        monster.moveDir = 2;
        UnitAi.setState(monster, (byte) 0);
        GameController.gameObjects.addElement(monster);
        GameController.enemies.addElement(monster);
        return;
    }

    /**
     * Places a ground pickup for item beside the monster, trying directions from index startDir
     * onward.
     */
    public static void dropItem(int item[], Monster monster, int startDir) {
        int tileX;
        int tileY;
        // find a free tile next to the monster; falls back to the hero's tile
        do {
            // Past the last offset the drop falls back to the hero's tile without checking it.
            if (startDir >= directions.length) {
                tileX = (GameController.hero.getPosX() >> 8) / TileMap.tileHeight;
                tileY = (GameController.hero.getPosY() >> 8) / TileMap.tileHeight;
                break;
            }
            tileX = (monster.getPosX() >> 8) / TileMap.tileHeight + directions[startDir][0];
            tileY = (monster.getPosY() >> 8) / TileMap.tileHeight + directions[startDir][1];
            int xp = (tileX << 8) * TileMap.tileHeight;
            int yp = (tileY << 8) * TileMap.tileHeight;
            // Tile values 1 and −1 are refused in every fight and 60 only during a boss fight; a
            // cell taken by an Angel or trap is refused too.
            short td = TileMap.tileAt(xp, yp);
            boolean flag = false;
            if (UnitAi.bossFight)
                flag = td != 60 && td != 1 && td != -1 && !isCellOccupied(xp, yp);
            else
                flag = td != 1 && td != -1 && !isCellOccupied(xp, yp);
            if (flag)
                break;
            startDir++;
        } while (true);
        Trap trap = new Trap(GameScreen.subScreen.sceneFile, (short) 183);
        trap.item = item;
        // Item kind 8 uses animation 0; any other item takes its icon from column 3 of its
        // table-10 row.
        if (item[0] == 8)
            trap.applyAnim(0);
        else {
            DataRecord itemRow = GameScreen.subScreen.sceneData.getRecord(10, item[2]);
            int icon = itemRow.getInt(3);
            trap.applyAnim(icon);
        }
        trap.setEnabled(true);
        // The shift applies after the addition, giving the tile centre scaled by 256: tile 3 with
        // 16-pixel tiles gives (48 + 8) << 8 = 14336.
        int centerX = tileX * TileMap.tileHeight + TileMap.tileHeight / 2 << 8;
        int centerY = tileY * TileMap.tileHeight + TileMap.tileHeight / 2 << 8;
        trap.setPosition(centerX, centerY);
        GameController.gameObjects.addElement(trap);
        GameController.sprites.addElement(trap);
        return;
    }

    /**
     * Equips a starter set: a stage-9 piece in slots 3, 2 and 1 with bonus 1, and a type-3 basic
     * item with three random level-9 upgrades in slot 0, each copied with one leading element as
     * the slot arrays expect. It then grants twenty of consumable 0, rebuilds stats and fills hp
     * and mp.
     */
    public static void initInventory() {
        int inven[] = ShopManager.createWeapon(9, 1);
        int r[] = new int[inven.length + 1];
        System.arraycopy(inven, 0, r, 1, inven.length);
        Hero.skillSlots.setElementAt(r, 3);
        inven = ShopManager.createRelic(9, 1);
        r = new int[inven.length + 1];
        System.arraycopy(inven, 0, r, 1, inven.length);
        Hero.skillSlots.setElementAt(r, 2);
        inven = ShopManager.createAmulet(9, 1);
        r = new int[inven.length + 1];
        System.arraycopy(inven, 0, r, 1, inven.length);
        Hero.skillSlots.setElementAt(r, 1);
        for (int i = 0; i <= 0; i++) {
            MathUtils.randomInt(0, 5);
            int inven2[] = ShopManager.createBasicItem(3);
            for (int j = 0; j < 3; j++) {
                int t2 = MathUtils.randomInt(0, 5);
                int inven3[] = ShopManager.createEquipment(t2, 9);
                ShopManager.applyEnhanceLevel(inven2, inven3);
            }

            r = new int[inven2.length + 1];
            System.arraycopy(inven2, 0, r, 1, inven2.length);
            Hero.skillSlots.setElementAt(r, 0);
        }

        inven = ShopManager.createConsumable(0);
        for (int i = 0; i < 20; i++)
            ShopManager.grantItem(inven);

        recalcStats();
        Hero.hpCurrent = Hero.hpMax;
        Hero.mpCurrent = Hero.mpMax;
        return;
    }

    /**
     * Rewinds a sprite to frame 0 and steps it forward i times through advanceLoop(true).
     */
    public static void seekFrame(Sprite s, int i) {
        s.setFrame(0);
        for (int i1 = 0; i1 < i; i1++)
            s.advanceLoop(true);

    }

    static {
        // Ten rows of five gem weights; columns 3 and 4 gain weight only from rows 4 and 5 on.
        gemTypeWeights = (new int[][]{
                {
                        50, 100, 0, 0, 0
                }, {
                80, 100, 0, 0, 0
        }, {
                100, 100, 50, 0, 0
        }, {
                100, 100, 60, 0, 0
        }, {
                100, 100, 80, 20, 0
        }, {
                100, 100, 100, 50, 20
        }, {
                100, 100, 100, 60, 40
        }, {
                100, 100, 100, 70, 60
        }, {
                100, 100, 100, 80, 80
        }, {
                100, 100, 100, 100, 100
        }
        });
        // The order matters: dropItem prefers the monster's own tile, then orthogonal, then
        // diagonal neighbours.
        directions = (new int[][]{
                {
                        0, 0
                }, {
                -1, 0
        }, {
                1, 0
        }, {
                0, -1
        }, {
                0, 1
        }, {
                -1, -1
        }, {
                1, -1
        }, {
                -1, 1
        }, {
                1, 1
        }
        });
    }
}
