/*
 * Mutable record of three package-private ints with no methods.
 */
package app.script;

/**
 * 脚本的一个值槽：既是值栈上的值，也是过程代码里的一项（type 即操作码）。
 */
final class ScriptValue
{
    int type;
    int data;
    int extra;
}
