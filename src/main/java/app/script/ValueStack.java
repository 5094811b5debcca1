/*
 * A fixed-size stack of ScriptValue slots, sized from the owning context's module stackSize. top
 * is the next free slot, and mark records top after each advance. Every overwrite or drop hands
 * the old value to the owner's removeString, so the runtime strings it named leave the string
 * table.
 */
package app.script;

final class ValueStack
{
    ScriptValue[] slots;
    int top;
    int mark;
    
    private ExecContext owner = null;
    
    public ValueStack(ExecContext ctx)
    {
        owner = ctx;
        slots = new ScriptValue[owner.module.stackSize];
        for (int i = 0; i < slots.length; i++)
            slots[i] = new ScriptValue();
    }
    
    final void discard(int count)
    {
        // top is lowered first so that slots[top + i] walks exactly the discarded values: with top
        // 7 and count 3, the loop covers slots 4 to 6.
        top -= count;
        for (int i = 0; i < count; i++)
            owner.removeString(slots[top + i]);
    }

    final ScriptValue getAt(int index)
    {
        return slots[Values.toSlot(index)];
    }

    final void setAt(int index, ScriptValue value)
    {
        int idx = Values.toSlot(index);
        owner.removeString(slots[idx]);
        slots[idx] = value;
    }
    
    final void push(ScriptValue value)
    {
        owner.removeString(slots[top]);
        slots[top] = value;
        top++;
    }
    
    final void pop()
    {
        top--;
        owner.removeString(slots[top]);
    }

    final ScriptValue peek()
    {
        ScriptValue value = null;
        if (top > 0)
            value = slots[top - 1];
        return value;
    }
    
    final void advance(int count)
    {
        mark = (top += count);
    }
}
