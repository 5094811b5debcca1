/*
 * Builds shop stock and hero inventory entries as plain int arrays, reading base values from scene
 * data records chosen by the hero's ten-level stage. Slot 0 of each item holds a kind tag: 0
 * basic, 1 weapon, 2 equipment, 3 consumable, 5 gem, 6 amulet, 7 relic, 8 money. refreshShop is
 * the main entry. It fills shopItems, points extraItems at that same vector, then rebuilds
 * gearItems and potionItems. Every stored entry is its item shifted right by one slot behind a
 * leading slot, which is 0 in the shop and a stack count in Hero.inventoryList. So the label,
 * price and tooltip methods read item field k at entry index k+1.
 */
package game.core;

import game.ai.Hero;
import java.util.Vector;
import app.data.DataRecord;
import util2.MathUtils;

// 商店管理器，负责商店商品生成和刷新
public final class ShopManager {
   // 强化等级价格倍率表（百分比）
   private static int[] enhanceCostTable = new int[]{100, 120, 150, 200};

   // 商店商品列表
   public static Vector shopItems = new Vector();
   /**
    * Ten weapons, ten amulets and ten relics, rebuilt by refillGear.
    */
   public static Vector gearItems = new Vector();
   /**
    * Consumables, one per non-zero column of the stage's potion record.
    */
   public static Vector potionItems = new Vector();
   /**
    * After refreshShop this is the same Vector instance as shopItems, so changes through either
    * name show in both.
    */
   public static Vector extraItems = new Vector();

   // 宝石名称
   private static String[] gemNames = new String[]{"灵魂水晶", "紫血猫瞳", "炎龙秘珠", "冰晶魔眼", "混沌水晶"};

   // 宝石后缀名称
   private static String[] suffixNames = new String[]{
      "辉之", "力之", "守之", "秘之", "迅之",
      "光辉之", "强力之", "坚毅之", "战舞之", "和风之",
      "圣战之", "骑士之", "狂舞之", "突袭之", "守护之",
      "秩序之", "寂静之", "致命之", "心眼之", "疾风之",
      "天使恩赐之", "弑魔者之", "泰坦巨像之",
      "惩戒之心", "岚传承之", "骑士血统之", "毁灭信仰之",
      "领军者之", "狮虎之心", "隐秘者之", "暗杀者之",
      "勇士血统之", "游侠血统之", "追击者之", "守序者之",
      "力之光辉", "守之光辉", "秘之光辉", "迅之光辉",
      "辉之圣战", "守之圣战", "秘之圣战", "迅之圣战", "辉之守护",
      "力之守护", "秘之守护", "迅之守护", "辉之致命",
      "力之致命", "守之致命", "迅之致命", "辉之疾风",
      "力之疾风", "守之疾风", "秘之疾风"
   };

   // 宝石后缀效果码
   private static int[] suffixCodes = new int[]{
      1, 4, 16, 64, 256,
      2, 5, 17, 65, 257,
      8, 20, 68, 260,
      32, 80, 272,
      128, 320, 512,
      3, 12, 48, 192, 768,
      21, 69, 261, 81, 273,
      321, 84, 276,
      324, 336, 6, 18,
      66, 258, 9, 24,
      72, 264, 33,
      36, 96, 288, 129,
      132, 144, 384, 513, 516,
      528, 576
   };

   // 装备属性显示标签
   private static String[][] statLabels = new String[][]{
      {"附魂数", ""}, {"生命值", ""}, {"生命值", "%"}, {"法力值", ""}, {"法力值", "%"}, {"攻击力", ""}, {"攻击力", "%"},
      {"防御力", ""}, {"防御力", "%"}, {"暴击率", "%"}, {"移动", "%"}
   };

   // 属性颜色码
   private static String[] colorCodes = new String[]{
      "#ffffff", "#3EFF55",
      "#00D0FC", "#FFD200",
      "#FFF0B4", "#cccccc"
   };

   // 清空所有商店物品
   public static void clearAll() {
      for(int index = 0; index < shopItems.size(); ++index) {
         shopItems.elementAt(index);
      }

      for(int index = 0; index < gearItems.size(); ++index) {
         gearItems.elementAt(index);
      }

      for(int index = 0; index < potionItems.size(); ++index) {
         potionItems.elementAt(index);
      }

      for(int index = 0; index < extraItems.size(); ++index) {
         extraItems.elementAt(index);
      }

      shopItems.removeAllElements();
      gearItems.removeAllElements();
      potionItems.removeAllElements();
      extraItems.removeAllElements();
   }

   // 根据后缀码拼接物品名称
   public static String buildItemName(int[] item) {
      String name = "";
      if (item[15] > 0) {
         int code = item[15];
         int suffixIndex = -1;

         for(int index = 0; index < suffixCodes.length; ++index) {
            if (code == suffixCodes[index]) {
               suffixIndex = index;
               break;
            }
         }

         name = name + suffixNames[suffixIndex];
      }

      return name + gemNames[item[1]];
   }

   // 创建基础物品（强化道具）
   public static int[] createBasicItem(int type) {
      // Record 6 row per basic type; the second value read from columns 1 and 2 becomes the base
      // price in field 14.
      DataRecord table = GameScreen.subScreen.sceneData.getRecord(6, type);
      int[] props = GameTables.readProps(table, 1, 2);
      int[] item;
      (item = new int[16])[0] = 0;
      item[1] = type;
      item[2] = table.getChild(0).getId();
      item[14] = props[1];
      return item;
   }

   // 应用强化等级
   public static boolean applyEnhanceLevel(int[] item, int[] material) {
      // Caps enhancement at three levels, so enhanceCostTable is read at most at index 3.
      if (item[3] >= 3) {
         return false;
      } else {
         ++item[3];

         // Stat fields 4 to 13 add up; material is an equipment array, whose stats use the same
         // positions.
         for(int index = 4; index <= 13; ++index) {
            item[index] += material[index];
         }

         // Removes the old markup, adds the material's price, then applies the new markup.
         // Example: price 1000 at level 0 with a material price of 500 gives
         // (1000*100/100+500)*120/100 = 1800. The next step gives (1800*100/120+500)*150/100 =
         // 3000. Integer division truncates each step.
         item[14] = (item[14] * 100 / enhanceCostTable[item[3] - 1] + material[14]) * enhanceCostTable[item[3]] / 100;
         // Adds the material's gem code so buildItemName can find the combined suffix.
         item[15] += material[1];
         return true;
      }
   }

   // 应用强化等级（带数量前缀的背包物品）
   public static boolean applyReforge(int[] item, int[] material) {
      if (item[4] >= 3) {
         return false;
      } else {
         ++item[4];

         for(int index = 5; index <= 14; ++index) {
            item[index] += material[index];
         }

         item[15] = (item[15] * 100 / enhanceCostTable[item[4] - 1] + material[15]) * enhanceCostTable[item[4]] / 100;
         item[16] += material[2];
         return true;
      }
   }

   // 创建宝石
   public static int[] createGem(int gemId) {
      int[] item;
      (item = new int[4])[0] = 5;
      item[1] = 0;
      item[2] = gemId;
      item[3] = 1;
      return item;
   }

   // 创建护符
   public static int[] createAmulet(int index, int bonus) {
      int[] item = new int[7];
      DataRecord table = GameScreen.subScreen.sceneData.getRecord(23, index);
      int[] props = GameTables.readProps(table, 1, 5);
      item[0] = 6;
      item[1] = index;
      item[2] = table.getChild(0).getId();
      item[3] = props[0];
      item[4] = MathUtils.randomInt(props[1], props[2] + 1);
      if (bonus == 1) {
         item[5] = MathUtils.randomInt(props[3], props[4] + 1);
      }

      ++index;
      // The shift by one doubles the term, so the factor is 4+70*bonus. Index 0 gives n=1:
      // (1+20)*4*1+100 = 184 without bonus, and 21*74+100 = 1654 with it.
      item[6] = (index * index + 20 * index) * (4 + (bonus * 35 << 1)) * index + 100;
      return item;
   }

   // 创建圣物
   public static int[] createRelic(int index, int bonus) {
      int[] item = new int[7];
      DataRecord table = GameScreen.subScreen.sceneData.getRecord(24, index);
      int[] props = GameTables.readProps(table, 1, 5);
      item[0] = 7;
      item[1] = index;
      item[2] = table.getChild(0).getId();
      item[3] = props[0];
      item[4] = MathUtils.randomInt(props[1], props[2] + 1);
      if (bonus == 1) {
         item[5] = MathUtils.randomInt(props[3], props[4] + 1);
      }

      ++index;
      // Unlike createAmulet the bonus factor is 4+35*bonus. Index 0 with bonus gives 21*39+100 =
      // 919.
      item[6] = (index * index + 20 * index) * (4 + bonus * 35) * index + 100;
      return item;
   }

   // 创建装备
   public static int[] createEquipment(int gemType, int level) {
      // Each gem type owns ten consecutive rows of record 8 (row gemType*10+level-1), so levels
      // above 10 return null instead of reading another type's row.
      if (level > 10) {
         return null;
      } else {
         int[] item = new int[15];
         DataRecord table = GameScreen.subScreen.sceneData.getRecord(8, gemType * 10 + level - 1);
         int[] props = GameTables.readProps(table, 1, 9);
         item[0] = 2;
         // props[0] is the gem code that upgradeEquipment later maps back to a gem type.
         item[1] = props[0];
         item[2] = table.getChild(0).getId();
         item[3] = level;
         if (props[1] != -1) {
            setStat(item, props[1], props[2], props[3], props[4]);
         }

         if (props[5] != -1) {
            setStat(item, props[5], props[6], props[7], props[8]);
         }

         // Level 1 costs (1+18+19)*20*1 = 760; level 2 costs 59*40 = 2360.
         item[14] = (level * level + 18 * level + 19) * 20 * level;
         return item;
      }
   }

   // 创建武器
   public static int[] createWeapon(int index, int bonus) {
      int[] item = new int[9];
      DataRecord table = GameScreen.subScreen.sceneData.getRecord(7, index);
      int[] props = GameTables.readProps(table, 1, 5);
      item[0] = 1;
      item[1] = index;
      item[2] = table.getChild(0).getId();
      // A 0/1 flag; buildExtraStats prints the defence roll with a percent sign when it is 1.
      item[3] = props[0] == 0 ? 0 : 1;
      item[4] = MathUtils.randomInt(props[1], props[2] + 1);
      item[5] = bonus;
      // Bonus 1 or 2 rolls the extra stat, then falls through to the price code; field 7 is left
      // at 0 here.
      switch(bonus) {
      case 1:
      case 2:
         item[6] = MathUtils.randomInt(props[3], props[4] + 1);
      default:
         ++index;
         // The price grows with the bonus level: bonus 2 gives the factor 4+70.
         item[8] = (index * index + 20 * index) * (4 + 35 * item[5]) * index + 100;
         return item;
      }
   }

   // 创建消耗品（药水等）
   public static int[] createConsumable(int index) {
      int[] item = new int[4];
      DataRecord table = GameScreen.subScreen.sceneData.getRecord(9, index);
      item[0] = 3;
      item[1] = index;
      item[2] = table.getChild(0).getId();
      // Column 7 of record 9 becomes field 3, which getPrice returns as the consumable's price.
      item[3] = table.getInt(7);
      return item;
   }

   // 创建金币道具
   public static int[] createMoneyItem(int amount) {
      int[] item;
      (item = new int[3])[0] = 8;
      item[1] = amount;
      item[2] = 0;
      return item;
   }

   // 按等级计算所在阶段（每10级一段）
   public static int stageOf(int level) {
      // Levels 1 to 10 map to 0 and 11 to 20 map to 1. Level 0 also maps to 0, because Java
      // integer division rounds toward zero.
      return (level - 1) / 10;
   }

   // 添加特殊物品到商店
   private static void addSpecialItem() {
      short level = Hero.level;
      int stage = (level - 1) / 10;
      DataRecord table = GameScreen.subScreen.sceneData.getRecord(17, stage);
      int[] gemWeights = new int[5];
      int[] levelWeights = new int[6];

      for(int index = 0; index < 11; ++index) {
         int value = table.getInt(index + 3);
         if (index <= 4) {
            gemWeights[index] = value;
         }

         if (index >= 5) {
            levelWeights[index - 5] = value;
         }
      }

      int gemType = GameTables.rollIndex(gemWeights);
      int equipLevel;
      // Roll indices 0 to 3 become levels 1 to 4 after the +1 below. Index 4 becomes 7 and index 5
      // becomes 8, so levels 5 and 6 never come from this path.
      if ((equipLevel = GameTables.rollIndex(levelWeights)) > 3) {
         equipLevel += 2;
      }

      int[] item;
      int[] entry = new int[(item = createEquipment(gemType, equipLevel + 1)).length + 1];
      System.arraycopy(item, 0, entry, 1, item.length);
      shopItems.addElement(entry);
   }

   // 刷新药水商品
   private static void refillPotions() {
      potionItems.removeAllElements();
      // The field gets a new Vector, so a reference taken earlier keeps the emptied old one.
      potionItems = null;
      potionItems = new Vector();
      short level = Hero.level;
      int stage = (level - 1) / 10;
      DataRecord table = GameScreen.subScreen.sceneData.getRecord(18, stage);

      // Column c, counting from 3, stands for consumable c-3; a zero column leaves that consumable
      // out of stock.
      for(int index = 3; index < table.size(); ++index) {
         int value;
         if ((value = table.getInt(index)) != 0) {
            int[] item;
            int[] entry = new int[(item = createConsumable(index - 3)).length + 1];
            System.arraycopy(item, 0, entry, 1, item.length);
            potionItems.addElement(entry);
         }
      }

   }

   // 刷新装备商品
   private static void refillGear() {
      gearItems.removeAllElements();
      gearItems = null;
      gearItems = new Vector();
      short level = Hero.level;
      int stage = (level - 1) / 10;
      DataRecord table = GameScreen.subScreen.sceneData.getRecord(19, stage);

      for(int index = 3; index <= 12; ++index) {
         // Weapons here only get bonus 0 or 1, never 2.
         int bonus = GameTables.chance(20) ? 1 : 0;
         int[] item;
         int[] entry = new int[(item = createWeapon(index - 3, bonus)).length + 1];
         System.arraycopy(item, 0, entry, 1, item.length);
         gearItems.addElement(entry);
      }

      for(int index = 13; index <= 22; ++index) {
         int[] item;
         if (GameTables.chance(20)) {
            item = createAmulet(index - 13, 1);
         } else {
            item = createAmulet(index - 13, 0);
         }

         int[] entry = new int[item.length + 1];
         System.arraycopy(item, 0, entry, 1, item.length);
         gearItems.addElement(entry);
      }

      for(int index = 23; index <= 32; ++index) {
         table.getInt(index);
         int[] item;
         if (GameTables.chance(20)) {
            item = createRelic(index - 23, 1);
         } else {
            item = createRelic(index - 23, 0);
         }

         int[] entry = new int[item.length + 1];
         System.arraycopy(item, 0, entry, 1, item.length);
         gearItems.addElement(entry);
      }

   }

   // 设置装备属性
   private static void setStat(int[] item, int statType, int percent, int min, int max) {
      int slot = 0;
      switch(statType) {
      case 0:
         slot = 4;
         break;
      case 1:
         slot = 6;
         break;
      case 2:
         slot = 8;
         break;
      case 3:
         slot = 10;
         break;
      case 4:
         slot = 12;
         break;
      case 5:
         slot = 13;
      }

      if (percent == 1 && statType != 5) {
         ++slot;
      }

      item[slot] = MathUtils.randomInt(min, max + 1);
   }

   // 尝试升级装备等级
   public static boolean upgradeEquipment(int[] entry) {
      // The cost depends on the entry's current level in entry[4]; nothing is charged when funds
      // are short.
      if (Hero.hpPotionCount < GameTables.calcCost(entry[4])) {
         return false;
      } else {
         Hero.hpPotionCount -= GameTables.calcCost(entry[4]);
         int[] gemCodes = new int[]{1, 4, 16, 64, 256};
         int gemType = -1;

         // Maps the stored gem code back to its gem type so the same record block is used at the
         // next level.
         for(int index = 0; index < gemCodes.length; ++index) {
            if (gemCodes[index] == entry[2]) {
               gemType = index;
               break;
            }
         }

         int[] upgraded;
         // Copies from index 1, so the leading stack count is kept while every item field is
         // replaced by a fresh roll.
         System.arraycopy(upgraded = createEquipment(gemType, entry[4] + 1), 0, entry, 1, upgraded.length);
         return true;
      }
   }

   // 刷新商店
   public static void refreshShop() {
      System.out.println("freshShop");
      shopItems.removeAllElements();
      shopItems = null;
      shopItems = new Vector();

      // Positions 0 to 4 always hold the five plain basic items, one per type.
      for(int index = 0; index < 5; ++index) {
         int[] item;
         int[] entry = new int[(item = createBasicItem(index)).length + 1];
         System.arraycopy(item, 0, entry, 1, item.length);
         shopItems.addElement(entry);
      }

      short level = Hero.level;
      int stage = (level - 1) / 10;
      DataRecord table = GameScreen.subScreen.sceneData.getRecord(16, stage);
      int[] typeWeights = new int[5];
      int[] countWeights = new int[3];
      int[] gemWeights = new int[5];
      int[] levelWeights = new int[6];

      // Record 16 columns 3 to 5 are enhancement-count weights, 6 to 10 gem weights, 11 to 16
      // level weights and 17 to 21 basic-type weights.
      for(int index = 0; index < 19; ++index) {
         int value = table.getInt(index + 3);
         if (index <= 2) {
            countWeights[index] = value;
         }

         if (index >= 3 && index <= 7) {
            gemWeights[index - 3] = value;
         }

         if (index >= 8 && index <= 13) {
            levelWeights[index - 8] = value;
         }

         if (index >= 14) {
            typeWeights[index - 14] = value;
         }
      }

      int type;
      int[] item = createBasicItem(type = GameTables.rollIndex(typeWeights));
      // One to three equipment pieces are fused into a random basic item at position 5.
      int enhanceCount = GameTables.rollIndex(countWeights) + 1;

      for(int index = 0; index < enhanceCount; ++index) {
         int gemType = GameTables.rollIndex(gemWeights);
         int equipLevel;
         // Here the roll is offset before the check, so levels are 1, 2, 3, 6, 7 or 8.
         if ((equipLevel = GameTables.rollIndex(levelWeights) + 1) > 3) {
            equipLevel += 2;
         }

         applyEnhanceLevel(item, createEquipment(gemType, equipLevel));
      }

      int[] entry = new int[item.length + 1];
      System.arraycopy(item, 0, entry, 1, item.length);
      shopItems.addElement(entry);
      // The special equipment lands at position 6, after the enhanced item.
      addSpecialItem();
      // 水晶屋（MainMenu 状态 12）显示的是 extraItems
      extraItems = shopItems;
      refillGear();
      refillPotions();
   }

   // 增加进度
   public static void addProgress(int amount) {
      // Money is raised first; each call that leaves it at or above a threshold calls
      // Hero.useItemSlot again.
      if ((GameController.money += amount) >= 100000) {
         Hero.useItemSlot(3);
      }

      if (GameController.money >= 1000000) {
         Hero.useItemSlot(4);
      }

   }

   // 获得物品
   public static boolean grantItem(int[] item) {
      if (item == null) {
         return false;
      } else if (item[0] == 8) {
         addProgress(item[1]);
         return true;
      } else {
         if (item[0] == 5) {
            GameTables.advanceQuest(item[2]);
         }

         if (item[0] == 0 || item[0] == 1 || item[0] == 2 || item[0] == 6 || item[0] == 7) {
            addToInventory(item);
            return true;
         } else {
            int[] entry;
            int index;
            if (item[0] == 5) {
               for(index = 0; index < Hero.inventoryList.size(); ++index) {
                  // Gem stacks match on entry[3], the gem id; entry[2] is 0 for gems, so their
                  // limit is 99.
                  if ((entry = (int[])Hero.inventoryList.elementAt(index))[1] == item[0] && entry[3] == item[2] && entry[0] < getMaxStack(entry[2])) {
                     ++entry[0];
                     return true;
                  }
               }

               addToInventory(item);
               return true;
            } else {
               for(index = 0; index < Hero.inventoryList.size(); ++index) {
                  // Other kinds match on their record index in entry[2], which also picks the
                  // stack limit.
                  if ((entry = (int[])Hero.inventoryList.elementAt(index))[1] == item[0] && entry[2] == item[1] && entry[0] < getMaxStack(entry[2])) {
                     ++entry[0];
                     GameScreen.menu.updateQuickCounts();
                     return true;
                  }
               }

               addToInventory(item);
               GameScreen.menu.updateQuickCounts();
               return true;
            }
         }
      }
   }

   // 获取最大堆叠数量
   private static int getMaxStack(int itemId) {
      // Index 10 stacks to 5 and every other index to 99.
      return itemId == 10 ? 5 : 99;
   }

   // 添加到背包（通用）
   private static void addToInventory(int[] item) {
      int[] entry;
      (entry = new int[item.length + 1])[0] = 1;
      System.arraycopy(item, 0, entry, 1, item.length);
      Hero.inventoryList.addElement(entry);
   }

   // 消耗物品
   public static void consumeItem(int itemId, int amount) {
      for(int index = 0; index < Hero.inventoryList.size(); ++index) {
         int[] entry = (int[])Hero.inventoryList.elementAt(index);
         if (itemId == entry[3]) {
            if (entry[0] > amount) {
               entry[0] -= amount;
            } else if (entry[0] == amount) {
               Hero.inventoryList.removeElementAt(index);
            } else {
               Hero.inventoryList.removeElementAt(index);
               consumeItem(itemId, amount - entry[0]);
            }

            return;
         }
      }

   }

   // 获取背包物品的名称
   public static String getItemLabel(int[] entry) {
      String label = null;
      DataRecord table;
      // Basic items build their name from gem and suffix. Other known kinds read text 0 of record
      // 10 at entry[3]. Money and unknown kinds return null.
      switch(entry[1]) {
      case 0:
         int[] item;
         System.arraycopy(entry, 1, item = new int[entry.length - 1], 0, item.length);
         label = buildItemName(item);
         break;
      case 1:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
         table = GameScreen.subScreen.sceneData.getRecord(10, entry[3]);
         label = table.getText(0);
         break;
      case 2:
         table = GameScreen.subScreen.sceneData.getRecord(10, entry[3]);
         label = table.getText(0);
      }

      return label;
   }

   // 拼接强化道具的价格与属性描述
   private static String buildStatLine(int[] entry, int price, int priceIndex) {
      String text = "";
      if (price != -1) {
         text = "|#ffffff价格：" + entry[15] + "金币";
      }

      text = "(附魂+" + entry[4] + ")" + text + "|#FFF0B4";
      boolean hasStats = false;

      for(int index = 1; index < statLabels.length; ++index) {
         if (entry[index + 4] != 0) {
            hasStats = true;
            text = text + statLabels[index][0] + "+" + entry[index + 4] + statLabels[index][1] + "，";
         }
      }

      if (hasStats) {
         text = text.substring(0, text.length() - 1) + "|";
      }

      return text;
   }

   // 拼接武器、护符、圣物的附加属性描述
   private static String buildExtraStats(int[] entry) {
      String text = "";
      switch(entry[1]) {
      case 1:
         if (entry[5] != 0) {
            text = text + "防御力+" + entry[5];
            if (entry[4] == 1) {
               text = text + "%，";
            } else {
               text = text + "，";
            }
         }

         if (entry[7] != 0) {
            text = text + "移动+" + entry[7] + "%，";
         }

         if (entry[8] != 0) {
            text = text + "吸血+" + entry[8] + "%，";
         }

         // text keeps the same "" literal unless something was appended, because concatenation
         // makes a new string; so this reference check tells whether a trailing comma needs
         // trimming.
         if (text != "") {
            text = text.substring(0, text.length() - 1) + "|";
         }
         break;
      case 6:
      case 7:
         if (entry[5] != 0) {
            text = text + "防御力+" + entry[5];
            if (entry[4] == 1) {
               text = text + "%，";
            } else {
               text = text + "，";
            }
         }

         if (entry[6] != 0) {
            if (entry[1] == 7) {
               text = text + "吸血+" + entry[6] + "%，";
            } else if (entry[1] == 6) {
               text = text + "经验+" + entry[6] + "%，";
            }
         }

         if (text != "") {
            text = text.substring(0, text.length() - 1) + "|";
         }
      }

      return text;
   }

   // 拼接装备属性描述
   private static String buildStatSuffix(int[] entry) {
      String text = "";

      for(int index = 1; index < statLabels.length; ++index) {
         if (entry[index + 4] != 0) {
            text = text + statLabels[index][0] + "+" + entry[index + 4] + statLabels[index][1] + "，";
         }
      }

      if (text != "") {
         text = text.substring(0, text.length() - 1) + "|";
      }

      return text;
   }

   // 获取背包物品的价格
   public static int getPrice(int[] entry) {
      switch(entry[1]) {
      case 0:
      case 2:
         return entry[15];
      case 1:
         return entry[9];
      case 3:
      case 5:
         return entry[4];
      case 6:
      case 7:
         return entry[7];
      default:
         return 0;
      }
   }

   // 生成物品提示文本
   public static String buildTooltip(int[] entry, boolean showPrice, int mode) {
      String text = "";
      String label = getItemLabel(entry);
      String color = "";
      String priceText;
      switch(entry[1]) {
      case 0:
         color = colorCodes[entry[4]];
         if (showPrice) {
            text = color + label + buildStatLine(entry, entry[15], 15);
         } else {
            text = color + label + buildStatLine(entry, -1, 15);
         }
         break;
      case 1:
      case 6:
      case 7:
         int priceIndex;
         if (entry[1] == 1) {
            priceIndex = 9;
            if (entry[7] > 0) {
               color = colorCodes[3];
            } else {
               color = colorCodes[0];
            }
         } else {
            if (entry[6] > 0) {
               color = colorCodes[3];
            } else {
               color = colorCodes[0];
            }

            priceIndex = 7;
         }

         priceText = "|价格：" + entry[priceIndex] + "金币";
         if (showPrice) {
            text = color + label + colorCodes[0] + priceText + "|" + colorCodes[4] + buildExtraStats(entry);
         } else {
            text = color + label + "|" + colorCodes[4] + buildExtraStats(entry);
         }
         break;
      case 2:
         priceText = "|价格：" + entry[15] + "金币";
         if (showPrice) {
            text = colorCodes[1] + label + "(" + entry[4] + "级)" + colorCodes[0] + priceText + "|" + colorCodes[4] + buildStatSuffix(entry);
         } else {
            text = colorCodes[1] + label + "(" + entry[4] + "级)" + "|" + colorCodes[4] + buildStatSuffix(entry);
         }
         break;
      case 3:
      case 5:
         priceText = "|价格：" + entry[4] + "金币";
         if (showPrice) {
            text = colorCodes[0] + label + priceText + "|";
         } else {
            text = colorCodes[0] + label + "|";
         }
      }

      if (mode == 0) {
         int descId = entry[3];
         DataRecord table = GameScreen.subScreen.sceneData.getRecord(10, descId);
         text = text + colorCodes[5] + table.getText(1);
      }

      return text;
   }

   // 按物品类型分组整理背包
   public static void sortInventory() {
      // Regroups entries as consumables, equipment, basic items, amulets, relics, weapons, then
      // everything else. Each group is sorted by entry[2], and all of them are written into a new
      // Vector that replaces Hero.inventoryList.
      if (Hero.inventoryList.size() != 0) {
         Vector consumables = new Vector();
         Vector equipment = new Vector();
         Vector basics = new Vector();
         Vector amulets = new Vector();
         Vector relics = new Vector();
         Vector weapons = new Vector();
         Vector others = new Vector();

         for(int index = 0; index < Hero.inventoryList.size(); ++index) {
            int[] entry;
            if ((entry = (int[])Hero.inventoryList.elementAt(index))[1] == 3) {
               consumables.addElement(entry);
            } else if (entry[1] == 2) {
               equipment.addElement(entry);
            } else if (entry[1] == 0) {
               basics.addElement(entry);
            } else if (entry[1] == 6) {
               amulets.addElement(entry);
            } else if (entry[1] == 7) {
               relics.addElement(entry);
            } else if (entry[1] == 1) {
               weapons.addElement(entry);
            } else {
               others.addElement(entry);
            }
         }

         sortBySlot(consumables);
         sortBySlot(equipment);
         sortBySlot(basics);
         sortBySlot(amulets);
         sortBySlot(relics);
         sortBySlot(weapons);
         sortBySlot(others);
         Hero.inventoryList.removeAllElements();
         Hero.inventoryList = null;
         appendAll(Hero.inventoryList = new Vector(), consumables);
         appendAll(Hero.inventoryList, equipment);
         appendAll(Hero.inventoryList, basics);
         appendAll(Hero.inventoryList, amulets);
         appendAll(Hero.inventoryList, relics);
         appendAll(Hero.inventoryList, weapons);
         appendAll(Hero.inventoryList, others);
      }
   }

   // 按物品编号升序排序
   private static void sortBySlot(Vector list) {
      if (list != null) {
         if (list.size() <= 1) {
            return;
         }

         for(int first = 0; first < list.size() - 1; ++first) {
            for(int second = first + 1; second < list.size(); ++second) {
               int[] left = (int[])list.elementAt(first);
               int[] right = (int[])list.elementAt(second);
               if (left[2] > right[2]) {
                  list.setElementAt(right, first);
                  list.setElementAt(left, second);
               }
            }
         }

      }
   }

   /**
    * Appends in source order; a null or empty source adds nothing.
    */
   private static void appendAll(Vector target, Vector source) {
      if (source != null) {
         if (source.size() != 0) {
            for(int index = 0; index < source.size(); ++index) {
               target.addElement(source.elementAt(index));
            }

         }
      }
   }
}
