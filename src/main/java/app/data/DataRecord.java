package app.data;

/**
 * 数据表的一行（怪物、地图、物品、技能、任务、商店、宝箱……）。
 * 字段是整数、文字或子记录（另一表的一行）；由 DataBank 载入。
 */
public final class DataRecord {

// Fields

	/* 行号（在所属表中的序号） */
	int id;

	/* 整数字段；子记录字段存它的行号 */
	int[] ints;

	/* 文字字段为 String，子记录字段为 DataRecord，其余为 null */
	Object[] refs;

// Constructor

	DataRecord(int id, int size) {
		this.id = id;
		// ints and refs always have the same length, and one field index addresses both.
		this.ints = new int[size];
		this.refs = new Object[size];
	}

// Accessors

	/**
	 * 行号。
	 */
	public final int getId() {
		return id;
	}

	/**
	 * 字段数。
	 */
	public final int size() {
		return ints.length;
	}

	/**
	 * 整数字段。
	 */
	public final int getInt(int index) {
		return ints[index];
	}

	/**
	 * 文字字段。
	 */
	public final String getText(int index) {
		// Null for integer fields. A child field throws ClassCastException.
		return (String) refs[index];
	}

	/**
	 * 子记录字段（或 null）。
	 */
	public final DataRecord getChild(int index) {
		return (DataRecord) refs[index];
	}
}
