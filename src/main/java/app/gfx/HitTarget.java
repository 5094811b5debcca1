package app.gfx;

/** 触摸热区：每行 {形状, x, y, 宽, 高, 逻辑键}，形状 0 为矩形。 */
public class HitTarget {

	private final int[][] rows;

	public HitTarget(int[][] rows) {
		this.rows = rows;
	}

	/** 返回 (x,y) 落入的第一个热区的逻辑键；都不命中时返回 -1。 */
	public int hitAt(int x, int y) {
		for (int i = 0; i < rows.length; i++) {
			int[] r = rows[i];
			if (r[0] == 0 && x >= r[1] && x < r[1] + r[3] && y >= r[2] && y < r[2] + r[4]) {
				return r[5];
			}
		}
		return -1;
	}
}
