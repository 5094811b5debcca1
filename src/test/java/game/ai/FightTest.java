/*
 * Drives the running game through key presses in three scenarios. Each starts from Field.enter and
 * reads hero and monster fields after each press. States seen are collected as bitmasks, and loops
 * stop at a fixed number of tries so that a missing outcome fails the assertion rather than
 * hanging.
 */
package game.ai;

import static org.junit.Assert.*;

import org.junit.Test;

import game.core.GameController;
import game.core.GameTables;
import support.Midp;

/** 战斗：FIRE 连击、连击中按方向冲刺，伤害、暴击与连击数；怪物游荡、追击、攻击、逃跑、重生；击杀的经验、魂、掉落与升级。 */
public class FightTest {

	@Test
	public void comboAndDash() throws Exception {
		Midp.run("game.core.MainMidlet", Combo.class);
	}

	@Test
	public void monstersAct() throws Exception {
		Midp.run("game.core.MainMidlet", Monsters.class);
	}

	@Test
	public void killRewards() throws Exception {
		Midp.run("game.core.MainMidlet", Kill.class);
	}

	/** floatingTexts 里第一个 type 类的数字（0 伤害、1 暴击、2 主角受伤），没有时 -1。 */
	static int shown(int type) {
		for (int i = 0; i < GameController.floatingTexts.size(); i++) {
			int[] e = (int[]) GameController.floatingTexts.elementAt(i);
			if (e[0] == type) return e[1];
		}
		return -1;
	}

	public static class Combo implements Runnable {
		public void run() {
			Field.enter();
			Midp.press(-2, 2); // 朝下
			Monster m = Field.monster(2, 24);
			// With 30000 hit points the monster survives the whole combo loop.
			int hp = m.hp = 30000, states = 0, damage = -1; // 打不死的怪物
			// 0x1C has bits 2, 3 and 4 set, so the loop stops once the hero has passed through
			// states 2, 3 and 4.
			for (int i = 0; i < 12 && states != 0x1C; i++) {
				Midp.press(-5, 1);
				states |= 1 << Hero.state;
				damage = Math.max(damage, shown(0));
				// The monster is put back 24 pixels below the hero after each press so that it
				// stays in reach.
				Field.monster(2, 24);
			}
			assertEquals("连击 2→3→4", 0x1C, states & 0x1C);
			assertTrue(m.hp < hp);
			assertTrue("伤害数字", damage > 0);
			assertTrue("连击数", Hero.combo >= 2);
			Midp.press(0, 30);
			Hero.critRate = 100; // 暴击率 100%
			for (int i = 0; i < 6 && shown(1) < 0; i++) {
				Field.monster(2, 24);
				Midp.press(-5, 2);
			}
			assertTrue("暴击数字", shown(1) > 0);
			Midp.press(0, 30);
			Midp.press(-5, 2);
			Midp.press(-3, 1); // 连击中按左：破邪冲刺
			assertEquals(22, Hero.state);
		}
	}

	public static class Monsters implements Runnable {
		public void run() {
			Hero h = Field.enter();
			Monster m = Field.monster(3, 90);
			m.aggressive = false; // 不主动攻击：游荡
			int x = m.getPosX(), y = m.getPosY();
			// The loop lets time pass until the monster moves, for at most 60 tries.
			for (int i = 0; i < 60 && m.getPosX() == x && m.getPosY() == y; i++) Midp.press(0, 2);
			assertEquals(0, m.state);
			assertTrue("游荡", m.getPosX() != x || m.getPosY() != y);
			// It is placed 8 pixels inside its sight range, so it notices the hero.
			Field.monster(3, m.sightRange - 8).aggressive = true; // 看见主角：追击，然后攻击
			int states = 0;
			// 0xA has bits 1 and 3 set, the chase and attack states.
			for (int i = 0; i < 80 && (states & 0xA) != 0xA; i++) {
				Midp.press(0, 1);
				states |= 1 << m.state;
			}
			assertEquals("追击、攻击", 0xA, states & 0xA);
			// The list is cleared so that shown(2) can only find damage done after this point.
			GameController.floatingTexts.removeAllElements();
			for (int i = 0; i < 100 && shown(2) < 0; i++) Midp.press(0, 1);
			assertTrue("主角受伤", shown(2) > 0);
			m.fleeChance = 100; // 受伤后必定逃跑
			Midp.press(-2, 2);
			for (int i = 0; i < 20 && m.state != 4; i++) {
				if (m.state < 4) Field.monster(3, 24);
				// Full hit points keep it alive while it is hit until it reaches state 4.
				m.hp = m.maxHp;
				Midp.press(-5, 2);
			}
			assertEquals("逃跑", 4, m.state);
			Monster r = Field.monster(7, 24); // 地图 1 的第 8 只（5002）会重生
			assertTrue(r.respawns);
			r.hp = 1;
			// States 7 and 15 both count as defeated.
			for (int i = 0; i < 6 && r.state != 7 && r.state != 15; i++) Midp.press(-5, 2);
			int n = GameController.enemies.size();
			for (int i = 0; i < 60 && GameController.enemies.contains(r); i++) Midp.press(0, 4);
			assertFalse("重生", GameController.enemies.contains(r));
			Monster again = (Monster) GameController.enemies.lastElement();
			// A respawn replaces the removed monster, so the enemy count is unchanged.
			assertEquals(n, GameController.enemies.size());
			assertEquals(again.maxHp, again.hp);
			assertTrue(again.isEnabled());
		}
	}

	public static class Kill implements Runnable {
		public void run() {
			Field.enter();
			Midp.press(-2, 2);
			Monster m = Field.monster(0, 24);
			int gold = Hero.souls, atk = Hero.baseAttack, hpMax = Hero.hpMax, level = Hero.level, drops = GameController.sprites.size();
			// The hero is one point short of levelling, so this kill must cause a level-up.
			Hero.expCurrent = Hero.expToNextLevel - 1;
			Hero.hpCurrent = 50;
			int exp = GameTables.calcKillExp(m.level);
			m.hp = 1;
			for (int i = 0; i < 6 && m.state != 7 && m.state != 15; i++) Midp.press(-5, 2);
			// Souls rise by level/18 + 1, with a tolerance of 1. For example, level 20 gives 20/18
			// + 1 = 2.
			assertEquals("魂（另有 5% 的魂晶）", gold + m.level / 18 + 1, Hero.souls, 1);
			assertEquals("升级", level + 1, Hero.level);
			// One point of the kill's experience finishes the old level, and the rest carries
			// over.
			assertEquals(exp - 1, Hero.expCurrent);
			assertEquals(GameTables.calcLevelUpExp(Hero.level), Hero.expToNextLevel);
			assertTrue(Hero.baseAttack > atk && Hero.hpMax > hpMax);
			assertEquals(Hero.hpMax, Hero.hpCurrent);
			for (int k = 1; k < 13 && GameController.sprites.size() == drops; k++) { // 掉落是随机的：再打倒几只（打倒过的让它再站起来）
				// k % 6 cycles through monsters 1 to 5 and then 0. State 0, visibility and 1 hit
				// point let a monster defeated earlier be beaten again.
				m = Field.monster(k % 6, 24);
				MonsterAi.setState(m, (byte) 0);
				m.visible = true;
				m.hp = 1;
				for (int i = 0; i < 6 && m.state != 7 && m.state != 15; i++) Midp.press(-5, 2);
			}
			assertTrue("掉落", GameController.sprites.size() > drops);
		}
	}
}
