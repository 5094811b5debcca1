/*
 * Walks through dialogs, the quests handed over by characters, the yes/no questions and the town
 * event, using the helpers from TravelTest and TrialTest. page() reads the current dialog text,
 * which is null when no dialog is open. The test first starts a new game to map 81 and reads two
 * story pages. It then loads the town as a full version, hands in quest 2 and takes quest 3 from
 * character 2, and declines and then accepts the innkeeper's rest. Reloading the town plays event
 * 14 page by page with input blocked, and finally an NPC is sent walking five tiles.
 */
package game.core;

import static org.junit.Assert.*;

import org.junit.Test;

import game.ai.Angel;
import game.ai.Hero;
import support.Midp;

/** 人物与天使：对话带头像、一按一页；人物收下、交出剧情任务；提问用 是/否 回答；城镇的剧情（大天使们来到城镇）自己放完。 */
public class NpcTest {

	@Test
	public void dialogsConfirmsAndTownEvent() throws Exception {
		Midp.run("game.core.MainMidlet", Body.class);
	}

	/** 对话框里的这段话；没有对话时为 null。 */
	static String page() {
		String[] text = (String[]) TrialTest.field(GameController.class, null, "dialogText");
		// The dialog lines are joined with no separator, so a page is compared as one string.
		return GameController.dialogActive ? String.join("", text) : null;
	}

	static Object portrait() {
		return TrialTest.field(GameController.class, null, "dialogPortrait");
	}

	public static class Body implements Runnable {
		public void run() {
			// Passes the sound question with the right soft key and then the title and intro with
			// fire, ending on map 81.
			TravelTest.waitFor(2);
			Midp.press(-7, 5);
			Midp.press(-5, 20);
			for (int i = 0; i < 4; i++) Midp.press(-5, 15);
			TrialTest.waitFor(5, 81);
			assertEquals("是否观看剧情？", TrialTest.shown("confirm"));
			Midp.press(-6, 40); // 是：阿斯莫德来了，说第一句
			assertEquals("你好~我可爱的小天使。", page());
			assertNotNull(portrait());
			Midp.press(-5, 10);
			assertEquals("（美女！？居然有如此性感的美女在天界？）", page());
			assertNotNull(portrait());
			// 直接去城镇（付过费），像出口那样载入
			GameController.angelRefresh = false;
			com.qq.sms.QQSMS.paid = true;
			GameController.spawnMapId = 0;
			GameController.requestState((byte) 11);
			TrialTest.waitFor(5, 0);
			PurchaseTest.dismiss();
			// 莉莉（人物 2）收下剧情任务 2（前往城镇）：完成的面板，再交出任务 3，然后才说话
			assertTrue(GameTables.isQuestDone(1));
			assertTrue(GameTables.isQuestActive(2));
			TravelTest.to(6, 12);
			// Facing up at the character, then fire, opens the quest complete panel.
			Midp.press(-1, 3);
			Midp.press(-5, 15);
			assertTrue(GameController.questPanelOpen);
			assertTrue(GameTables.isQuestDone(2));
			Midp.press(-5, 5);
			Midp.press(-5, 15);
			// Only after the panel does the character hand out quest 3 and speak.
			assertTrue(GameTables.isQuestActive(3));
			assertEquals("城镇很安全，恶魔进不来。", page());
			Midp.press(-5, 15);
			// 旅馆老板（人物 6）：5 键说话，再按 5 键问是否休息；否 关掉，是 睡一觉
			TravelTest.to(6, 18);
			Midp.press(-1, 3);
			Midp.press(-5, 15);
			assertEquals("旅馆，休息一下吧。", page());
			assertNotNull(portrait());
			Midp.press(-5, 15);
			assertEquals("是否需要休息？", TrialTest.shown("confirm"));
			// No closes the question with no dialog left open; two more fire presses ask it again.
			Midp.press(-7, 30); // 否
			assertFalse(GameController.confirmOpen);
			assertNull(page());
			Midp.press(-5, 15);
			Midp.press(-5, 15);
			assertTrue(GameController.confirmOpen);
			Midp.press(-6, 60); // 是
			// Yes plays the rest, and the reply shows after the 60-step wait.
			assertEquals("睡得好爽啊！", page());
			Midp.press(-5, 10);
			// 再进城：剧情 14 一页页放完，新来的人物说话也有头像
			GameController.requestState((byte) 11);
			TrialTest.waitFor(5, 0);
			// While event 14 plays, hero input stays off until its last page.
			assertFalse(Hero.inputEnabled);
			// Each expected page is matched by its opening characters only.
			String[] lines = { "小天使，路西法的大军", "药剂、水晶和防具，需", "受了伤就来我这里休息", "谢谢大家！这一次，我" };
			for (int i = 0; i < lines.length; i++) {
				assertTrue(page(), page().startsWith(lines[i]));
				assertNotNull(portrait());
				Midp.press(-5, 15);
			}
			assertTrue(Hero.inputEnabled);
			// After the event the current stage is 11.
			assertEquals(11, GameController.currentStage);
			TravelTest.to(14, 18);
			Midp.press(-1, 3);
			Midp.press(-5, 15);
			// nearbyId shows which character is being talked to.
			assertEquals(9, Angel.nearbyId);
			assertEquals("受了伤就来休息吧。", page());
			assertNotNull(portrait());
			// 脚本让人物往下走 5 格（每帧 8 像素）：一步步走，不是一下就到
			Midp.press(-5, 10);
			Angel npc = null;
			// Takes the first Angel in the object list.
			for (int i = 0; npc == null; i++) if (GameController.gameObjects.elementAt(i) instanceof Angel) npc = (Angel) GameController.gameObjects.elementAt(i);
			npc.speed = 8;
			// Shifting right by 12 turns the position into a tile; the target is the same column,
			// five rows down.
			npc.targetX = npc.getPosX() >> 12;
			npc.targetY = (npc.getPosY() >> 12) + 5;
			npc.moving = true;
			Midp.press(0, 1);
			// At 8 per step, five tiles cannot be covered in one step, so the NPC must still be
			// moving.
			assertTrue("还在走", npc.moving);
		}
	}
}
