/*
 * Each runner keeps its own ExecContext over the shared module, plus its position: the current
 * procedure, pc and the frame countdown wait. ScriptBank.update calls update once per frame.
 * setValue and push put values into the context's stack from outside, setWait changes the
 * countdown, and start and gotoLabel reposition the runner through jump. A handler must be
 * attached before opcode 3 first runs, because execute is called on it directly.
 */
package app.script;

/**
 * 脚本运行者：从模块的一个标签（过程）开始执行，本地命令交给挂接的处理者，
 * 命令要求等待时停下，等待的帧数过后接着执行；过程执行完脚本即结束。
 *
 * 过程代码每项的 type 是操作码：
 * 0、1 压入整数 data；2 压入串池第 data 个字符串；
 * 3 调用本地命令 data，参数是上次调用以来压入的值（参数 0 为最后压入的），
 *   调用后清掉它们，命令给出的结果（setResult）压入，waitFrames(n) 使脚本等待 n 帧；
 * 4 弹出一个值，等于 extra 时跳到标签 data；5 压入值槽 data；6 弹出到值槽 data；
 * 7 跳到标签 data；8 跳到值槽 data 里的标签。
 * 标签 n 即第 n 个过程，它的名字（串池第 nameIndex 个）供 gotoLabel 使用；
 * 跳到不存在的标签时脚本结束。
 */
public final class ScriptRunner
{
    ScriptBank bank;
    ExecContext exec;
    private CommandHandler handler = null;
    private ProcDef proc = null;
    private int pc = 0;
    private int wait = 0;

    ScriptRunner(ScriptBank bank, ScriptModule module)
    {
        this.bank = bank;
        exec = new ExecContext(this, module);
    }

    public final void setValue(int index, int value)
    {
        exec.stack.setAt(index, intValue(value));
    }

    // 给脚本送一个值：压到值栈上，下一个命令把它当作参数
    public final void push(int value)
    {
        exec.stack.push(intValue(value));
    }

    // 把剩下的等待改为 frames 帧（0 即下一步就接着执行）
    public final void setWait(int frames)
    {
        wait = frames;
    }

    public final void start(int label)
    {
        wait = 0;
        jump(label);
    }

    public final void attach(CommandHandler handler)
    {
        this.handler = handler;
    }

    public final void gotoLabel(String label)
    {
        ScriptModule module = exec.module;
        int i = module.procs.length - 1;
        // The search runs from the last procedure down, so when two labels share a name the higher
        // one wins. A name that is not found leaves i at -1, and jump then ends the script.
        while (i >= 0 && label.equals(module.strings.elementAt(module.procs[i].nameIndex)) == false)
            i--;
        jump(i);
    }

    public final void release()
    {
        bank.runners.removeElement(this);
        proc = null;
        exec.release();
    }

    private void jump(int label)
    {
        // Clearing proc first makes any label outside 0..procs.length-1 end the script.
        proc = null;
        pc = 0;
        if (label >= 0 && label < exec.module.procs.length)
            proc = exec.module.procs[label];
    }

    private static ScriptValue intValue(int value)
    {
        ScriptValue slot = new ScriptValue();
        slot.data = value;
        return slot;
    }

    // 每帧一步：执行到等待或结束
    final void update()
    {
        // Example: after waitFrames(2), the next frame counts down to 1 and returns. The frame
        // after that counts down to 0 and carries on executing.
        if (wait > 0 && --wait > 0)
            return;
        // asString resolves strings through this static, so it is only meaningful while this
        // runner is stepping.
        Values.context = exec;
        while (wait == 0 && proc != null)
        {
            if (pc >= proc.codeLength)
            {
                proc = null;
                return;
            }
            ScriptValue op = proc.code[pc++];
            ValueStack stack = exec.stack;
            switch (op.type)
            {
                case 3:
                    // -1 marks the result as empty. Only a handler that sets type 0 causes a value
                    // to be pushed below.
                    exec.commandResult.type = -1;
                    handler.execute(exec, op.data);
                    // 命令可能释放了本运行者（如换地图）
                    if (exec.stack == null)
                        return;
                    // This drops the command's arguments, which are the values above stack.mark.
                    stack.discard(stack.top - stack.mark);
                    if (exec.commandResult.type == 0)
                        push(exec.commandResult.data);
                    wait = exec.framesToWait;
                    exec.framesToWait = 0;
                    break;
                case 4:
                    int value = Values.asInt(stack.peek());
                    stack.pop();
                    if (value == op.extra)
                        jump(op.data);
                    break;
                case 5:
                    stack.push(stack.getAt(op.data));
                    break;
                case 6:
                    ScriptValue top = stack.peek();
                    stack.top--;
                    stack.setAt(op.data, top);
                    break;
                case 7:
                    jump(op.data);
                    break;
                case 8:
                    jump(Values.asInt(stack.getAt(op.data)));
                    break;
                default:
                    // Opcodes 0, 1 and 2 push the code entry itself, so the value's data is the
                    // integer or the string-pool index.
                    stack.push(op);
                    break;
            }
        }
    }
}
