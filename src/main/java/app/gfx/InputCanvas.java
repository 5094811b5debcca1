/*
 * Canvas that passes MIDP events to its owning GameView. Key events turn platform codes into
 * logical indices through KeyMap.indexOf, apply the optional remap, and set or clear bits in
 * pendingKeys right away. Pointer events only record hit results and state flags, and updateKeys
 * later turns them into key bits. Show and hide notifications either count through the grace
 * period after a view switch or pause and resume the host app.
 */
package app.gfx;

import util2.KeyMap;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class InputCanvas extends Canvas {

	private final GameView owner;

	InputCanvas(GameView owner) {
		this.owner = owner;
	}

	/** 每帧调用 — 绘制当前游戏状态。 */
	protected final void paint(Graphics g) {
		// The Painter's Graphics is valid only during this paint call.
		owner.getPainter(owner).graphics = g;
		owner.paint(owner.getPainter(owner));
	}

	/** 启用/禁用全屏模式，隐藏/显示状态栏。 */
	public final void setFullScreenMode(boolean on) {
		super.setFullScreenMode(on);//保持隐藏或显示状态栏
	}

	/*-----------------------------------------------很关键---------------------------------*/
	/*连接系统按键事件与GameView的桥梁。pendingKeys的更新发生在这里，其值直接决定
	 * updateKeys中heldKeys和currentAction的值*/
	public final void keyPressed (int kc) {
		int k = KeyMap.indexOf(kc);// 键盘码转换为逻辑按键码
		if (owner.isRemapKeys(owner)) k = owner.mapKey(owner,k);
		owner.orKeys(owner,(1 << k));
		// The latest press becomes the pending action even if other keys are still held.
		owner.setPendingAction(owner,k);
	}

	public final void keyReleased(int kc) {
		int k = KeyMap.indexOf(kc);
		if (owner.isRemapKeys(owner)) k = owner.mapKey(owner,k);
		owner.andKeys(owner,~(1 << k));
		// Any release clears the action even if other keys stay down. updateKeys then falls back
		// to the lowest held bit.
		owner.setPendingAction(owner,-1);
	}
	/*---------------------------------------------------------------------------------------------*/


	protected final void pointerPressed(int x, int y) {

		// A new press is taken only when no pointer cycle is active. The flags return to 0 only
		// after updateKeys handles the release.
		if (owner.getStateFlags(owner) == 0) {
			owner.setPointerKey(owner,owner.hitTest(owner,owner.hitTarget, x, y));
			owner.setLastAction(owner,owner.hitTest(owner,owner.secondaryTarget, x, y));
			// A secondary hit of 24 counts as no action.
			if (owner.getLastAction(owner) == 24) owner.setLastAction(owner,-1);
			owner.orStateFlags(owner,1); // STATE_POINTER_ON
		}
	}

	protected final void pointerDragged(int x, int y) {
	}

	protected final void pointerReleased(int x, int y) {
		if ((owner.getStateFlags(owner) & 1) != 0) {//STATE_POINTER_ON
			owner.orStateFlags(owner,4);//STATE_RELEASED
		}
	}

	/** 画布隐藏时暂停应用；切换视图后的前两次显示/隐藏事件被忽略。 */
	protected final void hideNotify() {
		// Both handlers share one counter. After setCurrent it is 0: the first event makes it 1,
		// the second makes it 2 and then -1, and the third event pauses or resumes the app.
		if (Device.ignoredViewEvents >= 0) {
			// 切换视图后忽略前两次事件
			Device.ignoredViewEvents++;
			if (Device.ignoredViewEvents >= 2) Device.ignoredViewEvents = -1; // 不再忽略
		} else {
			AppHost.get().pauseApp();
		}
	}
	/** 画布显示时恢复应用；切换视图后的前两次显示/隐藏事件被忽略。 */
	protected final void showNotify() {
		if (Device.ignoredViewEvents >= 0) {
			// 切换视图后忽略前两次事件
			Device.ignoredViewEvents++;
			if (Device.ignoredViewEvents >= 2) Device.ignoredViewEvents = -1; // 不再忽略
		} else {
			AppHost.get().startApp();
		}
	}

}
