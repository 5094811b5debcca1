/*
 * Holds the script bank of the currently bound GameContext in one static field, set by bind.
 */
package app.script;

import app.anim.GameContext;

public final class ScriptEngine
{
    // 当前场景的脚本库，游戏循环每帧调用它的 update()
    public static ScriptBank current = null;

    public static void bind(GameContext context)
    {
        current = context.scripts;
    }
}
