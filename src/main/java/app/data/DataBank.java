/*
 * Loads all data tables of one game context from a binary file when constructed, then answers
 * lookups by table and row index. Reading takes two passes. The first pass builds every row and
 * stores each sub-record field as a table number plus a row number. The second pass swaps each
 * pair for the real DataRecord through getRecord, so a link may point to a table that is read
 * later. A failure during the first pass leaves the store empty, and release returns it to that
 * state.
 */
package app.data;

import app.anim.AnimData;
import app.anim.GameContext;
import java.io.DataInputStream;

/**
 * 一个 GameContext 的数据表，读自 /res/ks/<context>_data.bin；没有这个文件时为空库。
 */
public final class DataBank {

// Fields

	private DataRecord[][] tables = new DataRecord[0][];

// Constructor and init/deinit

	/**
	 * DataBank constructor.
	 */
	public DataBank(GameContext owner) {
		String path = "/res/ks/" + owner.getPath() + "_data.bin";
		DataInputStream dis = AnimData.openStream(path);

		try {
			/* 格式（大端）：s16 表数；每表 s16 行数；每行 s16 字段数；每字段 u8 类型 + 值：
			   0 = s32 整数，1 = UTF 文字，2 = s16 表号 s16 行号（子记录），3 = 空（无值）。行号即行在表中的序号 */
			DataRecord[][] read = new DataRecord[dis.readShort()][];
			for (int t = 0; t < read.length; t++) {
				read[t] = new DataRecord[dis.readShort()];
				for (int r = 0; r < read[t].length; r++) {
					// The row number is simply r, its position in the table. A type-3 field, or an
					// unknown type byte, keeps int 0 and a null ref.
					DataRecord record = read[t][r] = new DataRecord(r, dis.readShort());
					for (int f = 0; f < record.ints.length; f++) {
						byte type = dis.readByte();
						if (type == 0) {
							record.ints[f] = dis.readInt();
						} else if (type == 1) {
							record.refs[f] = dis.readUTF();
						} else if (type == 2) {
							// The table number is kept as an Integer in refs and the row number in
							// ints. It cannot be resolved yet because later tables are still
							// unread.
							record.refs[f] = new Integer(dis.readShort());
							record.ints[f] = dis.readShort();
						}
					}
				}
			}
			// Tables are published before the linking pass because getRecord reads this field. If
			// the first pass throws, this line is never reached and the store stays empty.
			tables = read;

			/* 子记录：表号换成那一行（行号越界为 null） */
			for (int t = 0; t < read.length; t++) {
				for (int r = 0; r < read[t].length; r++) {
					DataRecord record = read[t][r];
					for (int f = 0; f < record.refs.length; f++) {
						if (record.refs[f] instanceof Integer) {
							record.refs[f] = getRecord(((Integer) record.refs[f]).intValue(), record.ints[f]);
						}
					}
				}
			}
		} catch (Exception e) {
			System.out.println("[DataBank: " + path + " " + e + "]");
		} finally {
			try {
				// Closing happens on every path, and any exception while closing is ignored.
				dis.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 释放数据表（回到空库）。
	 */
	public final void release() {
		tables = new DataRecord[0][];
	}

// Accessors

	/**
	 * 表 table 的第 row 行；最后一行之后为 null。
	 */
	public final DataRecord getRecord(int table, int row) {
		// Example: a store whose table 0 has 2 rows returns null for getRecord(0, 2) and for
		// getRecord(5, 0).
		if (table >= tables.length || row >= tables[table].length) {
			return null;
		}
		return tables[table][row];
	}

	/**
	 * 表 table 的行数。
	 */
	public final int rowCount(int table) {
		// On an empty store this is 0 for any table number at or past the end.
		return table < tables.length ? tables[table].length : 0;
	}
}
