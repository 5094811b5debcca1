/*
 * Tests DataBank loading through a GameContext inside the MIDP test host. One fixture checks
 * integer, text and linked fields, and the other checks that a missing file yields an empty store.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import app.anim.GameContext;

/**
 * 数据库：GameContext 从 /res/ks/<context>_data.bin 载入数据表（测试数据在 src/test/resources/res/ks/）。
 */
public class DataBankTest {

	/** t4_data.bin：表 0 行 0 = {整数 7, 文字 "龙", 子记录 → 表 1 行 1, 空}，行 1 = {子记录 → 表 0 行 5（越界）}；表 1 行 1 = {整数 42}。 */
	public static final class Load implements Runnable {
		public void run() {
			// The context named t4.bin reads its tables from t4_data.bin.
			DataBank bank = new GameContext("t4.bin", false).data;
			DataRecord record = bank.getRecord(0, 0);
			assertEquals(7, record.getInt(0));
			assertEquals("龙", record.getText(1));
			// The link resolves to the same DataRecord object that getRecord returns, not to a
			// copy.
			assertSame(bank.getRecord(1, 1), record.getChild(2));
			assertEquals(1, record.getChild(2).getId());
			assertEquals(42, record.getChild(2).getInt(0));
			assertNull(record.getChild(3));
			// A link to row 5 of a two-row table resolves to null.
			assertNull(bank.getRecord(0, 1).getChild(0));
			assertEquals(2, bank.rowCount(0));
			// Row 2 is one past the last of the 2 rows.
			assertNull(bank.getRecord(0, 2));
		}
	}

	/** 没有 t4empty_data.bin：空库，不抛出。 */
	public static final class Missing implements Runnable {
		public void run() {
			DataBank bank = new GameContext("t4empty.bin", false).data;
			// In an empty store every table reports 0 rows and every lookup gives null.
			assertEquals(0, bank.rowCount(2));
			assertNull(bank.getRecord(2, 81));
		}
	}

	@Test
	public void loadsTablesAndLinks() throws Exception {
		support.Midp.run("support.TestHost", Load.class);
	}

	@Test
	public void missingFileGivesEmptyStore() throws Exception {
		support.Midp.run("support.TestHost", Missing.class);
	}
}
