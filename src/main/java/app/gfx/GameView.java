/*
 * Base class for a screen: a subclass draws into the shared Painter and steps its logic in
 * update(), while its InputCanvas writes raw input through the static package helpers. updateKeys
 * must run once per frame before isKeyHeld or getFiredKey are read. It turns a pointer hit into a
 * key bit, clears that bit after release, and copies pendingKeys and pendingAction into heldKeys
 * and currentAction. The static view-size fields are shared by every view.
 */
package app.gfx;

public abstract class GameView {
	private Painter painter=new Painter();

	private int pendingKeys = 0; // 当前按下按键位掩码。
	private int heldKeys    = 0; // 当前帧可见的按键位掩码。
	private int pendingAction = -1; // 最近一次触发的按键或动作。
	private int currentAction = -1; // 当前可被 getFiredKey 读取的动作。
	private int lastAction = -1; // 最近一次指针命中的动作。
	private int stateFlags  = 0; // STATE_POINTER_ON / STATE_CONSUMED / STATE_RELEASED。
	private int pointerKey  = -1; // 指针按下时命中的逻辑按键。
	private int activeKey   = -1; // 当前被指针触发的逻辑按键。
	private boolean remapKeys = false; // 是否启用按键重映射。
	protected HitTarget hitTarget =null;
	protected HitTarget secondaryTarget=null;
	private InputCanvas canvas=new InputCanvas(this);
	public static int     designWidth    = 240; // 设计坐标系宽度。
	public static int     designHeight   = 320; // 设计坐标系高度。
	public static int     viewWidth      = 240; // 实际游戏视口宽度。
	public static int     viewHeight     = 320; // 实际游戏视口高度。
	private static int ofsX            = 0;
	private static int ofsY            = 0;
	private static short[] clipBounds    = null; // 缓存默认视口裁剪框。
	
	protected final InputCanvas getCanvas() {
		return canvas;
	}
	
	public final void enableFullScreen(boolean on){
		canvas.setFullScreenMode(on);
	}
	/**
	 * Called from InputCanvas.paint with the Painter whose Graphics was just set for this pass.
	 */
	protected abstract void paint(Painter g);//子类在这个api里面进行绘制
	/*---------------------------------很关键！！----------------------------------------*/
	public final void repaint() {
		// 经过InputCanvas中，paint方法的调用，那么绘制其实就是调用子类的paint做的。
		canvas.repaint();
		// serviceRepaints blocks until the pending paint has run, so repaint() returns only after
		// the subclass paint has finished.
		canvas.serviceRepaints();
	}
	
	/*---------------------------------很关键！！----------------------------------------*/
	protected abstract void update();
	protected abstract void onStart();
	/** 应用被隐藏（pauseApp）时调用。 */
	public void onPaused() {}
	/** 应用重新显示（startApp）时调用。 */
	public void onResumed() {}
	
	/* ---------------------------- 公共API ---------------------------- */

	/** 帧开始时调用 — 处理按下/释放语义。 */
	public final void updateKeys() {
		// A pointer press is turned into a key only once per press cycle. STATE_CONSUMED stops the
		// same press from setting the bit again on later frames.
		if ((stateFlags & STATE_POINTER_ON) != 0 && (stateFlags & STATE_CONSUMED) == 0) {
			int k = pointerKey;
			if (remapKeys) k = mapKey(k);
			activeKey = k;
			// A miss (-1) sets no bit and reports KEY_NULL as the action, so the frame still sees
			// that a press happened.
			if (k != -1) { pendingKeys |= (1 << k); pendingAction = k; }
			else pendingAction = KEY_NULL;
			stateFlags |= STATE_CONSUMED;
		}
		// If the press and the release both arrive between two calls, both blocks run in the same
		// call, so the bit is set and cleared before heldKeys is copied.
		if ((stateFlags & STATE_CONSUMED) != 0 && (stateFlags & STATE_RELEASED) != 0) {
			stateFlags = 0; pointerKey = -1;
			pendingKeys &= ~(1 << activeKey); activeKey = -1;
			pendingAction = -1; lastAction = -1;
		}
		// 用当前 pendingKeys 刷新可见按键，保证本帧即可通过 isKeyHeld 读到。
		heldKeys = pendingKeys;
		currentAction = pendingAction;
		//如果没有离散动作，使用最低位的按下键
		if (currentAction == -1 && heldKeys != 0) {
			// Falls back to the lowest set bit from 0 to 24. Example: heldKeys 0b1010 gives
			// currentAction 1.
			for (int i = 0; i <= 24; i++) {
				if ((heldKeys & (1 << i)) != 0) { currentAction = i; break; }
			}
		}
	}

	/**
	 * key must be between 0 and 31, because Java shifts use only the low five bits of the count.
	 */
	public final boolean isKeyHeld(int key) { return (heldKeys & (1 << key)) != 0; }
	public final int  getFiredKey()           { return currentAction; }

	public final void consumeKey(int key) {
		if (remapKeys) key = mapKey(key);
		// heldKeys keeps the bit until the next updateKeys copies pendingKeys again.
		pendingKeys &= ~(1 << key);
		pendingAction = -1;
	}

	public final void resetKeys() {
		heldKeys = pendingKeys = 0; pendingAction = currentAction = -1;
		stateFlags = 0; pointerKey = activeKey = -1; lastAction = -1;
	}
	// 把部分逻辑键码映射为其他键码，其余原样返回。
	private static int mapKey(int kc) {
		// Only 12, 14, 15, 16 and 18 are changed, and every other code passes through. The same
		// table is applied to keyboard codes and pointer hits.
		switch (kc) {
			case 12: kc = 0; break; case 14: kc = 3; break;
			case 15: kc = 4; break; case 16: kc = 1; break;
			case 18: kc = 2; break;
		} return kc;
	}
	public final void enableKeyRemap(boolean e) { remapKeys = e; }
	public final int  getWidth()              { return canvas.getWidth(); }
	public final int  getHeight()             { return canvas.getHeight(); }
	public final boolean isCurrent() {
		return Device.isCurrent(this);
	}
	/**
	 * The view is clamped to the design size. Example: (240,320,480,400) leaves a view of 240×320.
	 * clipBounds is built only on the first call, from the clamped size.
	 */
	public static  final void setViewSize(int dw, int dh, int vw, int vh) {
		designWidth = dw; designHeight = dh; viewWidth = vw; viewHeight = vh;
		if (viewWidth > designWidth) viewWidth = designWidth;
		if (viewHeight > designHeight) viewHeight = designHeight;
		if (clipBounds == null) clipBounds = new short[]{0, 0, (short) viewWidth, (short) viewHeight};
	}

	/* ---------------------------- 内部 ---------------------------- */

	private static final int STATE_POINTER_ON = 1; // 画布正在接受当前指针按下。
	private static final int STATE_CONSUMED  = 2; // 当前指针动作已被消费。
	private static final int STATE_RELEASED  = 4;
	/**
	 * Also compared against currentAction in the lowest-bit scan, whose loop includes bit 24.
	 */
	private static final int KEY_NULL     = 24; // 逻辑“无按键”哨兵，不会写入位掩码。
	
	
	/**
	 * The static helpers below let InputCanvas read and change one view's input state. They write
	 * the pending fields only, and updateKeys publishes them.
	 */
	static Painter getPainter(GameView g){
		return g.painter;
	}
	static boolean isRemapKeys(GameView g){
		return g.remapKeys;
	}
	/**
	 * The GameView argument is not read here.
	 */
	static int mapKey(GameView g,int kc){
		return GameView.mapKey(kc);
	}
	static int orKeys(GameView g,int key){
		g.pendingKeys |= key;
		return g.pendingKeys;
	}
	static int setPendingAction(GameView g,int key){
		g.pendingAction = key;
		return key;
	}
	static int andKeys(GameView g,int key){
		g.pendingKeys &= key;
		return g.pendingKeys;
	}
	static int getStateFlags(GameView g){
		return g.stateFlags;
	}
	static int setPointerKey(GameView g,int key){
		g.pointerKey = key;
		return g.pointerKey;
	}
	/**
	 * Gives -1 when the target is null, so a view without a hit target never produces a pointer
	 * key.
	 */
	static int hitTest(GameView g,HitTarget ht,int x,int y){
		int ret=-1;
		if(ht!=null){
			ret=ht.hitAt(x, y);
		}
		return ret;
	}
	static int setLastAction(GameView g,int act){
		g.lastAction=act;
		return g.lastAction;
	}
	static int getLastAction(GameView g){
		return g.lastAction;
	}
	static int orStateFlags(GameView g,int flag){
		g.stateFlags |= flag;
		return g.stateFlags;
	}
}
