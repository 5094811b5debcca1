/*
 * Holds the running state of one script module for a ScriptRunner: a ValueStack sized from the
 * module, a table of strings made at run time keyed by rising ints, and the result of the last
 * native command. A string value (type 2) is looked up either in the module's pool or in this
 * table. ValueStack calls removeString whenever it overwrites or drops a slot, so runtime strings
 * leave the table with the values that named them. Native commands read arguments counted down
 * from the stack top, set an int result and may ask for frames to wait. release clears the stack
 * and unloads the module's version from the runner's bank.
 */
package app.script;

import java.util.Hashtable;

public final class ExecContext
{
    int argStart;
    ScriptRunner runner;
    ValueStack stack = null;
    private Hashtable stringTable = null;
    private int nextStringId = 0;
    ScriptModule module = null;
    ScriptValue commandResult = new ScriptValue();
    boolean inFunction;
    int framesToWait;
    
    ExecContext(ScriptRunner runner, ScriptModule module)
    {
        this.runner = runner;
        this.module = module;
        stack = new ValueStack(this);
        stringTable = new Hashtable();
        int index = module.mainIndex;
        if (module.hasDebug && module.exports != null)
        {
            argStart = module.exports[index].nameIndex;
            inFunction = true;
        }
        // Globals sit at the bottom, then the main export's frame: with 3 globals and endOffset 8,
        // top and mark become 3 and then 12.
        stack.top = 0;
        stack.mark = 0;
        stack.advance(module.globalCount);
        if (module.hasDebug)
            stack.advance(module.exports[index].endOffset + 1);
    }

    final int addString(String text)
    {
        // Ids start at 0 and only go up, so an id that was removed is not handed out again.
        int key = nextStringId;
        stringTable.put(new Integer(key), text);
        nextStringId++;
        return key;
    }

    final String stringOf(ScriptValue value)
    {
        String result = null;
        if (value != null && value.type == 2)
        {
            int id = value.data;
            // extra > 0 marks a constant from the module's string pool
            if (value.extra > 0)
            {
                if (id >= 0 && id < module.strings.size())
                {
                    result = (String) module.strings.elementAt(id);
                }
            }
            else
            {
                Integer key = new Integer(id);
                if (stringTable.containsKey(key))
                    result = (String) stringTable.get(key);
            }
        }
        return result;
    }
    
    final void replaceString(int id, String newValue)
    {
        Integer key = new Integer(id);
        if (stringTable.containsKey(key) == false)
            return;
        stringTable.put(key, newValue);
    }

    final void removeString(ScriptValue value)
    {
        if (value != null && value.type == 2)
            if (value.extra <= 0)
            {
                Integer key = new Integer(value.data);
                if (stringTable.containsKey(key))
                    stringTable.remove(key);
            }
    }
    
    public final void waitFrames(int frames)
    {
        framesToWait = frames;
    }

    public final int intArg(int index)
    {
        // Argument 0 is the value on top: with top 5, index 0 reads slot 4 and index 2 reads slot
        // 2.
        ScriptValue value = stack.slots[(stack.top - (index + 1))];
        return Values.asInt(value);
    }

    public final String stringArg(int index)
    {
        ScriptValue value = stack.slots[(stack.top - (index + 1))];
        return Values.asString(value);
    }

    public final void setResult(int value)
    {
        // Drops any runtime string the old result named before it becomes an int (type 0), so its
        // table entry is not left behind.
        removeString(commandResult);
        commandResult.type = 0;
        commandResult.data = value;
    }

    final void release()
    {
        if (stack != null)
        {
            if (stack.slots != null)
            {
                for (int i = 0; i < stack.slots.length; i++)
                {
                    stack.slots[i] = null;
                }
                stack.slots = null;
            }
            stack = null;
        }
        commandResult = null;
        if (module != null)
        {
            if (runner.bank != null)
                runner.bank.unload(module.version);
            module = null;
        }
    }
}
