/*
 * Casts each numbered skill key and checks the hero state it enters, the MP cost and the cooldown.
 * The cost and cooldown are read from the first child of the skill's row in table 0, fields 4 and
 * 7. A second press during the cooldown must do nothing. Slot 5 (key 1) and flight (key 0) are
 * first refused with a dialog while equipSlots[5] is -1, and work once it is 0.
 */
package game.ai;

import static org.junit.Assert.*;

import org.junit.Test;

import game.core.GameController;
import game.core.GameScreen;
import support.Midp;

/** 技能：9/7/3/1 键花法力并冷却；0 键飞行和 1 键的技能要天使之翼，没有时拒绝。 */
public class SkillTest {

	@Test
	public void skills() throws Exception {
		Midp.run("game.core.MainMidlet", Body.class);
	}

	public static class Body implements Runnable {
		public void run() {
			Field.enter();
			// A value of 0 in slots 3 and 4 counts as a learned level 1 skill for keys 7 and 3.
			Hero.equipSlots[3] = Hero.equipSlots[4] = 0; // 学会 7、3 键的技能（1 级）
			// The key codes are the characters '9', '7', '3' and '1'; the cooldown slot indexes
			// skillCooldowns.
			int[][] skills = { { 57, 1, 4, 18 }, { 55, 3, 5, 17 }, { 51, 4, 6, 19 }, { 49, 5, 7, 20 } }; // 键、槽、T0 行、状态
			for (int i = 0; i < skills.length; i++) {
				int[] s = skills[i];
				// Slot 5 is the wing-gated skill, so it is first pressed without wings and must
				// only open the dialog.
				if (s[1] == 5) {
					Midp.press(s[0], 2); // 没有天使之翼
					assertTrue(GameController.confirmOpen);
					assertEquals(0, Hero.state);
					Midp.press(-5, 5);
					Hero.equipSlots[5] = 0;
				}
				// MP is filled to the maximum so the cost is exactly the drop from mp.
				int mp = Hero.mpCurrent = Hero.mpMax;
				Midp.press(s[0], 1);
				assertEquals(s[3], Hero.state);
				int[] cost = { GameScreen.subScreen.sceneData.getRecord(0, s[2]).getChild(0).getInt(4),
						GameScreen.subScreen.sceneData.getRecord(0, s[2]).getChild(0).getInt(7) };
				assertEquals(mp - cost[0], Hero.mpCurrent);
				// The cooldown must have started and cannot be longer than the table value.
				assertTrue(Hero.skillCooldowns[s[1]] > 0 && Hero.skillCooldowns[s[1]] <= cost[1]);
				// Up to 60 steps for the cast animation to return the hero to state 0 before the
				// cooldown check.
				for (int k = 0; k < 60 && Hero.state != 0; k++) Midp.press(0, 1);
				Midp.press(s[0], 2); // 冷却中：不放
				assertEquals(0, Hero.state);
				assertEquals(mp - cost[0], Hero.mpCurrent);
				// The loop waits for the cooldown to run out so the next skill starts from a clean
				// state.
				for (int k = 0; k < 60 && Hero.skillCooldowns[s[1]] > 0; k++) Midp.press(0, 4);
			}
			Hero.equipSlots[5] = -1;
			// Key code 48 is '0'.
			Midp.press(48, 2); // 0 键：没有天使之翼不能飞
			assertTrue(GameController.confirmOpen);
			assertEquals(0, Hero.state);
			Midp.press(-5, 5);
			Hero.equipSlots[5] = 0;
			Midp.press(48, 2);
			assertEquals("飞行", 8, Hero.state);
			Midp.press(48, 2);
			assertEquals("落地", 0, Hero.state);
		}
	}
}
