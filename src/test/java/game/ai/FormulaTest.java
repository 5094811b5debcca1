/*
 * Runs two scenarios inside the game: Damage and Experience, each started through Midp.run with
 * the game's MIDlet class. Damage fixes the hero's attack, crit rate and combo, then checks that
 * one hit lands inside a band. The band is attack × power/10 × combo bonus/10 × a 90..109 random
 * factor, doubled on a crit. Experience checks the level-up thresholds, the stat growth on
 * levelling, the amulet's percentage bonus on kill experience, and the level 99 cap.
 */
package game.ai;

import static org.junit.Assert.*;

import org.junit.Test;

import game.core.GameController;
import game.core.GameTables;
import game.core.ShopManager;
import support.Midp;

/** 战斗依据的公式：伤害（连击加成、暴击）、击杀的经验（护符加成）与升级。 */
public class FormulaTest {

	@Test
	public void damage() throws Exception {
		Midp.run("game.core.MainMidlet", Damage.class);
	}

	@Test
	public void experience() throws Exception {
		Midp.run("game.core.MainMidlet", Experience.class);
	}

	public static class Damage implements Runnable {
		/** 旋风（伤害种类 1，T0 第 4 行 1 级，威力 150）打一下：返回怪物掉的 HP。 */
		static int hit(Monster m, int combo, int crit) {
			// Static hero fields are set again on every call, so each case sees exactly these
			// inputs whatever the previous hit left.
			Hero.finalAttack = 200; // 攻击力
			Hero.critRate = (short) crit; // 暴击率
			Hero.combo = combo;
			// HP is reset to 100000 before each hit so the monster never dies, and the HP lost is
			// exactly the damage dealt.
			int hp = m.hp = 100000;
			MonsterAi.damageUnit(m, (byte) 2, 1, 5); // 5：无属性
			// The newest floating text is the number shown for this hit: element 1 must equal the
			// HP lost and element 0 is 1 only when the crit rate is above zero (rate 100 always
			// crits).
			int[] shown = (int[]) GameController.floatingTexts.lastElement();
			assertEquals(hp - m.hp, shown[1]);
			assertEquals(crit > 0 ? 1 : 0, shown[0]);
			return hp - m.hp;
		}

		public void run() {
			Field.enter();
			Monster m = Field.monster(2, 100);
			assertEquals(100, m.defenseRate);
			// Each row is combo count, crit rate and the expected percent. For combo 25 the
			// percent is 120, so the band is 200·15·120·90/100000 = 324 up to
			// 200·15·120·109/100000 = 392.
			int[][] cases = { { 0, 0, 100 }, { 25, 0, 120 }, { 150, 0, 200 }, { 0, 100, 200 } }; // 连击数、暴击率、百分比
			for (int i = 0; i < cases.length; i++) {
				// Five hits per case, because one hit samples only one value of the random factor.
				for (int k = 0; k < 5; k++) {
					// 攻击力 × 威力/10 × 连击加成/10 × (90..109)/10000，暴击 ×2
					int d = hit(m, cases[i][0], cases[i][1]);
					// The crit row (percent 200) must land between 540 and 654, twice the plain
					// row's 270..327.
					assertTrue("case " + i + ": " + d, d >= 200 * 15 * cases[i][2] * 90 / 100000 && d <= 200 * 15 * cases[i][2] * 109 / 100000);
				}
			}
		}
	}

	public static class Experience implements Runnable {
		public void run() {
			Field.enter();
			// calcLevelUpExp(n) is the experience needed to go from level n to n+1.
			assertEquals(10, GameTables.calcLevelUpExp((short) 1)); // 升到 2 级要的经验
			assertEquals(40, GameTables.calcLevelUpExp((short) 2));
			assertEquals(96, GameTables.calcLevelUpExp((short) 3));
			int atk = Hero.baseAttack, hpBase = Hero.hpBase, mpBase = Hero.mpBase;
			// 55 points pay 10 for level 2 and 40 for level 3, leaving 5 toward the 96 needed for
			// level 4.
			Hero.gainExperience(10 + 40 + 5); // 1 级 → 3 级，余 5
			assertEquals(3, Hero.level);
			assertEquals(5, Hero.expCurrent);
			assertEquals(96, Hero.expToNextLevel);
			// Two level-ups together must add between 2 and 6 base attack.
			assertTrue(Hero.baseAttack >= atk + 2 && Hero.baseAttack <= atk + 6);
			assertTrue(Hero.hpBase >= hpBase + 2 && Hero.mpBase >= mpBase + 2);
			assertEquals(Hero.hpMax, Hero.hpCurrent);
			assertEquals(Hero.hpBase, Hero.hpMax);
			// 击杀的经验 = calcKillExp(怪物等级) × (100 + 护符的经验加成)%；属性重算几次都一样
			int[] amulet = ShopManager.createAmulet(3, 1), worn = new int[amulet.length + 1];
			System.arraycopy(amulet, 0, worn, 1, amulet.length);
			Hero.skillSlots.setElementAt(worn, 1);
			// recalcStats runs twice so a bonus that stacked on each call would fail the equality
			// below.
			GameTables.recalcStats();
			GameTables.recalcStats();
			assertEquals(amulet[5], Hero.expBonus);
			Monster m = Field.monster(2, 100);
			m.level = 20;
			// For a level 20 monster the kill experience is 400/5 + 100 = 180.
			assertEquals(20 * 20 / 5 + 20 * 5, GameTables.calcKillExp(m.level));
			// One HP left, so the single hit below kills it and awards the experience.
			m.hp = 1;
			Hero.level = 10; // 升到 11 级要 calcLevelUpExp(10) = 1470
			Hero.expToNextLevel = GameTables.calcLevelUpExp(Hero.level);
			Hero.expCurrent = 0;
			MonsterAi.damageUnit(m, (byte) 2, 1, 5);
			// The 180 points are scaled by the amulet bonus with integer division, and stay below
			// the 1470 needed for the next level.
			assertEquals(180 * (100 + amulet[5]) / 100, Hero.expCurrent);
			Hero.level = 98; // 最高 99 级
			// From level 98 a huge gain stops at 99 and leaves no experience carried over.
			Hero.gainExperience(1000000);
			assertEquals(99, Hero.level);
			assertEquals(0, Hero.expCurrent);
		}
	}
}
