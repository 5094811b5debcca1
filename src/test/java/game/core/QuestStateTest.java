/*
 * Loads the tables and then works GameTables' quest functions directly on empty pending and extra
 * lists. addQuest keeps the pending list sorted by quest id and ignores a duplicate. advanceQuest
 * moves only the quest whose item matches, caps progress at the required count, and moves a
 * finished quest to the front. The test then checks the board's hand-in state, one-off and
 * repeatable requests, and prerequisites, as well as the region that accepting quest 5 opens.
 */
package game.core;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

import game.ai.Angel;
import game.ai.Hero;
import support.Midp;

/**
 * 任务状态的变化（T13）：接下的任务按编号排队，对话任务记 {任务, 0, 0}，收集任务记 {任务, 个数, 进度}；
 * 只有对应的物品推进进度，到个数为止并排到最前；任务板只交还完成的委托；一次性的委托完成后不再出现，可重复的还在；
 * 前置任务与开启的地区。
 */
public class QuestStateTest {

	@Test
	public void queueProgressBoardAndPrerequisites() throws Exception {
		Midp.run("game.core.MainMidlet", Body.class);
	}

	/**
	 * Joins each pending entry as printed by Arrays.toString, giving one string to compare.
	 */
	static String queue() {
		String s = "";
		for (int i = 0; i < Hero.pendingWalkList.size(); i++) s += java.util.Arrays.toString((int[]) Hero.pendingWalkList.elementAt(i));
		return s;
	}

	public static class Body implements Runnable {
		public void run() {
			TablesTest.loadTables();
			// Fresh lists so the queue holds only the quests added here.
			Hero.pendingWalkList = new Vector();
			Hero.extraWalkList = new Vector();
			GameTables.addQuest(15);
			GameTables.addQuest(3);
			GameTables.addQuest(14);
			// Adding 15 a second time must not create a second entry.
			GameTables.addQuest(15);
			assertEquals("[3, 0, 0][14, 3, 0][15, 5, 0]", queue());
			// Talk quest 3 counts as complete once accepted, so trackedId points at its hand-in
			// character, 5.
			assertEquals(5, GameController.trackedId); // 对话任务 3 完成了：箭头指向交还人亚巴顿
			// 铁矿石只推进任务 15；骷髅碎骨推进任务 14，到 3 个为止，它排到最前
			GameTables.advanceQuest(53);
			// Four pieces against a required 3 leave progress at 3, and quest 14 then sorts first.
			for (int i = 0; i < 4; i++) GameTables.advanceQuest(54);
			assertEquals("[14, 3, 3][3, 0, 0][15, 5, 1]", queue());
			assertEquals(14, GameTables.findActiveQuest());
			GameTables.updateQuestStatus();
			// boardState 2 means a finished request can be handed in; request 13 is still on
			// offer.
			assertEquals(2, Angel.boardState); // 有委托可以交还
			assertArrayEquals(new int[] { 13 }, GameTables.findAvailableQuests(0));
			// 一次性的委托 14 交还后不再出现；可重复的 13 交还后还在
			GameTables.completeQuest(14);
			assertEquals(-1, GameTables.findActiveQuest());
			GameTables.addQuest(13);
			// With 13 accepted, findAvailableQuests returns null because nothing else is
			// available.
			assertNull(GameTables.findAvailableQuests(0));
			GameTables.completeQuest(13);
			// The repeatable 13 is offered again once handed in, while 14 is not.
			assertArrayEquals(new int[] { 13 }, GameTables.findAvailableQuests(0));
			// 前置：任务 4 要先完成 3（奖励惊世之剑），6 要先完成 5；接下 5 开启地区 2
			assertFalse(GameTables.canAcceptQuest(4));
			GameTables.completeQuest(3);
			// Completing 3 puts reward item 73 into specialItemIds[0], and quest 4 can then be
			// accepted.
			assertEquals(73, MainMenu.specialItemIds[0]);
			assertTrue(GameTables.canAcceptQuest(4));
			assertFalse(GameTables.canAcceptQuest(6));
			// Region 2 is -1 until quest 5 is accepted, then 1.
			assertEquals(-1, GameController.regionOpen[2]);
			GameTables.addQuest(5);
			assertEquals(1, GameController.regionOpen[2]);
		}
	}
}
