/*
 * Receives the progress of a step-by-step load, one call per step.
 */
package game.core;

/** 分步载入的回调：ResourceLoader 按进度逐步调用。 */
public interface Callback {
	void loadStep(int progress);
}
