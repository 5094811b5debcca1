/*
 * Helpers that interpret a ScriptValue. asString depends on the context that ScriptRunner.update
 * sets before it executes opcodes.
 */
package app.script;

final class Values
{
    // 正在执行的运行者的上下文，供 asString 查字符串
    static ExecContext context = null;

    // 值槽号即栈槽号（全局变量在栈底）
    static int toSlot(int index)
    {
        return index;
    }

    // 调用者都把它当作参数的整数值
    static int asInt(ScriptValue value)
    {
        return value.data;
    }

    static String asString(ScriptValue value)
    {
        return context.stringOf(value);
    }
}
