/*
 * Runs a board quest end to end with key presses. Body accepts quest 13 at the town board, moves
 * to the wild, and kills one imp that does not respawn so it drops a horn. It then grants the
 * other four horns directly and hands the quest in back in town. quest13 reads the hero's quest
 * records. leave waits for the hero to finish attacking, presses FIRE on an exit tile, and clicks
 * through any dialogue until input returns.
 */
package game.core;

import static game.core.BagTest.*;
import static game.core.TrialTest.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import game.ai.Hero;
import game.ai.Monster;
import support.Midp;

/**
 * 任务，用按键操作：在任务板接下“讨伐恶魔”（5 个恶魔之角），到荒野打死一只小恶魔掉下一个角，再得到 4 个，
 * 回城镇在任务板交还：得到经验值与金币，角被收走。
 */
public class QuestTest {

	@Test
	public void acceptAdvanceTurnIn() throws Exception {
		Midp.run("game.core.MainMidlet", Body.class);
	}

	/** 身上任务 13 的记录 {任务, 个数, 进度}。 */
	static String quest13() {
		// Scans the records in order and formats the first one whose id is 13. It returns null
		// when the quest is no longer held, which the turn-in check relies on.
		for (int i = 0; i < Hero.pendingWalkList.size(); i++) {
			int[] q = (int[]) Hero.pendingWalkList.elementAt(i);
			if (q[0] == 13) return Arrays.toString(q);
		}
		return null;
	}

	/** 站到出口格 (x, y) 上按确定键换图。 */
	static void leave(int x, int y, int map) {
		Midp.waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return Hero.state == 0; // 连击打完
			}
		}, 5);
		to(x, y);
		keys(FIRE);
		// Waits for scene 5 with the requested map loaded and a hero present, then idles 10
		// frames.
		waitFor(5, map);
		while (GameController.dialogActive || !Hero.inputEnabled) Midp.press(FIRE, 10); // 回城镇时的剧情
	}

	public static class Body implements Runnable {
		public void run() {
			toTown();
			// 任务板（人物 17）：第三个委托
			to(12, 25);
			keys(UP, FIRE);
			assertEquals(16, menuState());
			keys(FIRE, DOWN, DOWN, FIRE, FIRE);
			// A freshly accepted record starts at progress 0 of 5.
			assertEquals("[13, 5, 0]", quest13());
			ShopTest.leave();
			// 荒野：打死一只离传送门和出口远的小恶魔（T4 第 0 行）；会重生的（respawns，出生点 5000+）不掉任务物品，不选它
			leave(11, 40, 1);
			Monster imp = null;
			// The loop stops at the first match because imp becomes non-null. The filter keeps
			// type 0, non-respawning, tile x from 7 to 33, and either y below 20 or x below 24.
			// For example, an imp at tile (30, 25) is skipped.
			for (int i = 0; i < GameController.enemies.size() && imp == null; i++) {
				Monster m = (Monster) GameController.enemies.elementAt(i);
				// Positions are pixels shifted left by 8, so shifting right by 12 gives the
				// 16-pixel tile.
				int x = m.getPosX() >> 12, y = m.getPosY() >> 12;
				if (m.typeId == 0 && !m.respawns && x > 6 && x < 34 && (y < 20 || x < 24)) imp = m;
			}
			imp.hp = 1;
			for (int i = 0; i < 20 && imp.hp > 0; i++) {
				// Puts the hero 20 pixels left of the imp in the same fixed-point units, then
				// faces right and strikes. This repeats for at most 20 tries or until hp reaches
				// 0.
				GameController.hero.teleport(imp.getPosX() - (20 << 8), imp.getPosY());
				keys(RIGHT, FIRE);
			}
			assertEquals("[13, 5, 1]", quest13());
			// The dropped horn has id 52, the same id later passed to createGem.
			assertEquals(52, item(1)[3]);
			// 再拿到 4 个角：完成
			for (int i = 0; i < 4; i++) ShopManager.grantItem(ShopManager.createGem(52));
			// The quest list holds only this record, so index 0 is quest 13, now complete at 5 of
			// 5.
			assertArrayEquals(new int[] { 13, 5, 5 }, (int[]) Hero.pendingWalkList.elementAt(0));
			// 回城镇交还
			leave(1, 15, 0);
			int exp = Hero.expCurrent, level = Hero.level, money = GameController.money;
			to(12, 25);
			keys(UP, FIRE);
			assertTrue(GameController.questPanelOpen);
			assertNull(quest13());
			assertTrue(GameTables.isQuestDone(13));
			assertEquals(money + 100, GameController.money);
			// Gaining 150 experience may cross into a new level, which changes expCurrent, so
			// either outcome passes.
			assertTrue(Hero.level > level || Hero.expCurrent == exp + 150);
			// The five horns are taken, leaving one item in the bag.
			assertEquals(1, Hero.inventoryList.size());
			keys(FIRE, FIRE);
			assertFalse(GameController.questPanelOpen);
		}
	}
}
