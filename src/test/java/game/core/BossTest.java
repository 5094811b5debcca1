/*
 * Loads map 8 as an exit would and runs the final boss fight, then the ending and the hard mode
 * choice. The hero gets 30000 HP so a level 1 character survives. Setting the boss to 40% HP
 * brings on the quake that traps the hero (state 21) and then hurts him; setting it to 1 HP lets a
 * few fire presses finish it. The test then waits for the title, checks that loadPassData reads 0,
 * and picks hard mode on the start menu.
 */
package game.core;

import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.Test;

import game.ai.Hero;
import game.ai.Monster;
import game.ai.UnitAi;
import game.ai.MonsterAi;
import support.Midp;

/** 首领：出场、血条与头像、轮番出招；打败最后的首领后放通关剧情，记下通关（passData），回到标题，开始游戏时可选困难。 */
public class BossTest {

	@Test
	public void lastBossThenEndingThenHardMode() throws Exception {
		Midp.run("game.core.MainMidlet", Body.class);
	}

	public static class Body implements Runnable {
		public void run() {
			// 像出口那样载入路西法神殿
			TrialTest.toMap(8);
			assertTrue(UnitAi.bossFight);
			final Monster boss = UnitAi.focusUnit;
			Hero.hpMax = Hero.hpCurrent = 30000; // 1 级的主角挨不住首领的招
			// Stance 2 and an existing bossHpSprite are what the intro leaves behind.
			assertEquals(2, boss.stance);
			assertNotNull(TrialTest.field(GameController.class, GameScreen.subScreen, "bossHpSprite"));
			Midp.waitFor(new BooleanSupplier() {
				public boolean getAsBoolean() {
					return boss.state == 2 || boss.state == 3;
				}
			}, 20);
			// 地震（血量四成以下时一半的招是它）：第 10 帧落下的石块把主角困住（状态 21），第 13 帧再伤他
			boss.hp = boss.maxHp * 40 / 100;
			Midp.waitFor(new BooleanSupplier() {
				public boolean getAsBoolean() {
					return Hero.state == 21;
				}
			}, 60);
			Midp.waitFor(new BooleanSupplier() {
				public boolean getAsBoolean() {
					return Hero.hpCurrent < 30000;
				}
			}, 10);
			// 只剩一点血：走到它跟前打
			boss.hp = 1;
			// Row 24, then six steps up, puts the hero within reach of the boss.
			TravelTest.to(12, 24);
			TravelTest.walk(-1, 6);
			// Presses fire until lastBossKilled becomes 0, at most 10 times.
			for (int i = 0; i < 10 && MonsterAi.lastBossKilled != 0; i++) Midp.press(-5, 6);
			assertFalse(UnitAi.bossFight);
			// 完成任务、回城镇放通关剧情，然后回到标题
			for (int i = 0; i < 60 && GameScreen.scene != 3; i++) Midp.press(-5, 10);
			assertEquals(3, GameScreen.scene);
			assertEquals(0, GameController.loadPassData());
			Midp.press(-5, 20); // 开始游戏
			assertEquals(23, GameScreen.scene);
			// Down moves the choice from normal to hard before confirming.
			Midp.press(-2, 10);
			Midp.press(-5, 20); // 困难
			assertTrue(GameController.hardMode);
			assertEquals(15, GameScreen.scene);
		}
	}
}
