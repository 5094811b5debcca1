/*
 * Owns one script module for its GameContext and every ScriptRunner created from it. The module is
 * loaded lazily by the first getRunner, and all runners share it. update steps each runner once
 * per frame. A runner that releases itself leaves this list, and the module is dropped once no
 * runners remain; the next getRunner then loads it again.
 */
package app.script;

import app.anim.GameContext;
import java.util.Vector;

/**
 * 脚本库：载入上下文的脚本模块，发放并逐帧运行脚本运行者。
 */
public final class ScriptBank
{
    private GameContext owner;
    private ScriptModule module = null;
    Vector runners = new Vector();

    public ScriptBank(GameContext owner)
    {
        this.owner = owner;
    }

    public final ScriptRunner getRunner(int argCount)
    {
        if (module == null)
        {
            // 一个上下文一个 KSE0 模块：/res/ks/<上下文名>_script.bin（如 scene_script.bin）；
            // 缺少或读不出时用空模块，运行者一启动就结束。参数放进前 argCount 个全局变量
            module = new ScriptModule(0);
            if (module.load("/res/ks/" + owner.getPath() + "_script.bin") == false)
            {
                module = new ScriptModule(0);
                module.stackSize = 128;
                module.procs = new ProcDef[0];
            }
        }
        ScriptRunner runner = new ScriptRunner(this, module);
        runners.addElement(runner);
        return runner;
    }

    public final void update()
    {
        for (int i = 0; i < runners.size(); i++)
        {
            ScriptRunner runner = (ScriptRunner) runners.elementAt(i);
            runner.update();
            // 命令释放了运行者时后面的前移了一位：这一位还没运行
            if (i < runners.size() && runners.elementAt(i) != runner)
                i--;
        }
    }

    // 运行者释放时调用：没有运行者了就卸下模块
    final void unload(int version)
    {
        if (runners.size() == 0)
        {
            module.release();
            module = null;
        }
    }

    public final void release()
    {
        // This loop ends only because ScriptRunner.release removes the runner from runners.
        while (runners.size() > 0)
            ((ScriptRunner) runners.elementAt(0)).release();
    }
}
