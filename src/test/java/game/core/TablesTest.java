/*
 * Checks shop prices and board quest rewards against data table records without entering a map.
 * loadTables, which other tests reuse, builds a controller, loads only its tables, and sets up a
 * level-1 hero. finishQuest runs quest 13 to completion and compares the money and experience text
 * with the chosen columns.
 */
package game.core;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

import app.data.DataRecord;
import game.ai.Hero;
import support.Midp;

/** 数据表上的规则：商店的货与价格（T6、T9），任务板任务的完成与奖励（T13，困难模式用另一组列）。 */
public class TablesTest {

	@Test
	public void shopsAndQuestRewards() throws Exception {
		Midp.run("game.core.MainMidlet", Body.class);
	}

	/** 不进地图，只载入 scene 的数据表；主角是新游戏的 1 级主角。 */
	static GameController loadTables() {
		TitleTest.menu();
		// The controller becomes GameScreen.subScreen, so code reading the current screen sees it.
		GameController game = GameScreen.subScreen = new GameController();
		game.loadStep(10); // 载入 scene 的数据表
		GameTables.initStats(); // 新游戏的主角：1 级
		return game;
	}

	public static class Body implements Runnable {
		public void run() {
			GameController game = loadTables();
			ShopManager.refreshShop();
			// 水晶屋（extraItems）：5 种水晶、一个附过魂的水晶、一个魂石；水晶的价格是 T6 第 2 项
			assertEquals(7, ShopManager.extraItems.size());
			for (int i = 0; i < 5; i++) {
				// Crystals 0 to 4 must cost column 2 of table 6 record i.
				assertEquals(game.sceneData.getRecord(6, i).getInt(2), ShopManager.getPrice(entry(ShopManager.extraItems, i)));
			}
			// 药剂店：消耗品的价格是 T9 第 7 项
			assertTrue(ShopManager.potionItems.size() > 0);
			for (int i = 0; i < ShopManager.potionItems.size(); i++) {
				int[] potion = entry(ShopManager.potionItems, i);
				// potion[2] selects the table 9 record whose column 7 is the price.
				assertEquals(game.sceneData.getRecord(9, potion[2]).getInt(7), ShopManager.getPrice(potion));
			}
			// 任务板的任务 13：普通模式的奖励是第 13、15 项，困难模式是第 17、19 项
			finishQuest(game.sceneData.getRecord(13, 13), 13, 15);
			GameController.hardMode = true;
			// Only the reward columns change in hard mode. The second call needs quest 13 to be
			// addable again after its first completion.
			finishQuest(game.sceneData.getRecord(13, 13), 17, 19);
		}

		static int[] entry(Vector items, int i) {
			return (int[]) items.elementAt(i);
		}

		/** 接下任务 13，收集第 11 项个数的 T10 第 10 项物品，在任务板交还：得到奖励，物品被收走。 */
		static void finishQuest(DataRecord quest, int expColumn, int goldColumn) {
			GameTables.addQuest(13);
			for (int i = 0; i < quest.getInt(11); i++) {
				// Until the last required item is granted, no quest reports as ready; after it,
				// quest 13 does.
				assertEquals(-1, GameTables.findActiveQuest());
				ShopManager.grantItem(ShopManager.createGem(quest.getInt(10)));
			}
			assertEquals(13, GameTables.findActiveQuest());
			int gold = GameController.money;
			GameTables.completeQuest(13);
			assertEquals(quest.getInt(goldColumn), GameController.money - gold);
			// Experience is read from the reward text rather than Hero.expCurrent, so a level-up
			// cannot disturb the comparison.
			assertEquals(quest.getInt(expColumn) + "经验值", GameController.rewardTexts[0]);
			// The turned-in items are taken, leaving the bag empty.
			assertEquals(0, Hero.inventoryList.size());
		}
	}
}
