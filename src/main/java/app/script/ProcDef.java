/*
 * Mutable holder pairing a name index and code length with an array of script values.
 */
package app.script;

final class ProcDef
{
    public int nameIndex;
    public int codeLength;
    public ScriptValue[] code;
}
