/*
 * Parses a "KSE0" binary script into memory for ExecContext and ValueStack to use. The format is
 * read in this order: a version that must be 1.0, the stack size, the global count, a debug flag
 * and the main export index, then procedures with typed code values, the string pool, and the
 * export table. A bad header or any read exception closes the stream and makes load return false.
 * release later clears the procedure code and the export entries.
 */
package app.script;

import app.anim.AnimData;
import java.io.DataInputStream;
import java.util.Vector;

final class ScriptModule
{
    Vector strings = null;
    int stackSize;
    int mainIndex;
    ProcDef[] procs;
    int tempCount = 0;
    int globalCount;
    boolean hasDebug;
    ProcEntry[] exports;
    int version = 0;
    
    ScriptModule(int ver)
    {
        strings = new Vector();
        version = ver;
    }

    final boolean load(String file)
    {
        if (file == null)
            return false;
        DataInputStream reader;
        if ((reader = AnimData.openStream(file)) == null)
            return false;
        // file header magic
        if ("KSE0".equals(AnimData.readString(reader)) == false)
            return close(reader);
        try
        {
            short version = reader.readShort();
            short subVersion = reader.readShort();
            if (version != 1 || subVersion != 0)
                return close(reader);
            stackSize = reader.readShort();
            // A stored size of 0 means the default of 128, which ValueStack uses as its slot
            // count.
            if (stackSize == 0)
                stackSize = 128;
            globalCount = reader.readShort();
            hasDebug = AnimData.readBoolean(reader);
            mainIndex = reader.readShort();
            // One short and one int of the header are read and not kept, only to reach the
            // procedure count.
            reader.readShort();
            reader.readInt();
            short procCount = reader.readShort();
            procs = new ProcDef[procCount];
            for (int i = 0; i < procCount; i++)
            {
                procs[i] = new ProcDef();
            }
            for (int i = 0; i < procCount; i++)
            {
                procs[i].nameIndex = reader.readShort();
                // The length is a signed byte, so a value over 127 reads as negative; the array
                // creation then throws and load returns false through the catch.
                procs[i].codeLength = reader.readByte();
                int count = procs[i].codeLength;
                ScriptValue[] code = new ScriptValue[count];
                for (int j = 0; j < count; j++)
                {
                    code[j] = new ScriptValue();
                    code[j].type = reader.readByte();
                    // Types 0 and 1 carry an int, type 4 carries two shorts (data and extra), and
                    // the remaining listed types carry one short. Type 2 also gets extra 1, so
                    // ExecContext.stringOf reads it from this pool and removeString never deletes
                    // it.
                    switch (code[j].type)
                    {
                        case 0:
                            code[j].data = reader.readInt();
                            break;
                        case 1:
                            code[j].data = reader.readInt();
                            break;
                        case 2:
                            // string constant from the module's string pool
                            code[j].data = reader.readShort();
                            code[j].extra = 1;
                            break;
                        case 3:
                            code[j].data = reader.readShort();
                            break;
                        case 4:
                            code[j].data = reader.readShort();
                            code[j].extra = reader.readShort();
                            break;
                        case 5:
                            code[j].data = reader.readShort();
                            break;
                        case 6:
                            code[j].data = reader.readShort();
                            break;
                        case 7:
                            code[j].data = reader.readShort();
                            break;
                        case 8:
                            code[j].data = reader.readShort();
                            break;
                    }
                }
                procs[i].code = code;
            }
            short stringCount = reader.readShort();
            if (stringCount > 0)
            {
                for (int i = 0; i < stringCount; i++)
                {
                    strings.addElement(AnimData.readString(reader));
                }
            }
            short exportCount = reader.readShort();
            exports = new ProcEntry[exportCount];
            for (int i = 0; i < exportCount; i++)
            {
                exports[i] = new ProcEntry();
                short nameIndex = reader.readShort();
                byte paramCount = reader.readByte();
                short codeSize = reader.readShort();
                // Example: 2 parameters and 5 code units give 8; ExecContext adds one more slot
                // when it builds the main export's frame.
                int endOffset = paramCount + 1 + codeSize;
                // A string per export is read and dropped to keep the stream in step.
                AnimData.readString(reader);
                exports[i].nameIndex = nameIndex;
                exports[i].size = codeSize;
                exports[i].endOffset = endOffset;
            }
            reader.close();
            return true;
        }
        catch (Exception e)
        {
            // A read error such as running out of data fails the load; fields already set stay as
            // they were.
            return close(reader);
        }
    }

    // 读不下去时关上输入流，返回 false
    private static boolean close(DataInputStream reader)
    {
        try
        {
            reader.close();
        }
        catch (Exception e)
        {
        }
        // Always false, so a caller can close the stream and fail in one return statement.
        return false;
    }
    
    final void release()
    {
        // Clears every code value, procedure and export entry and drops their arrays; the string
        // pool and the header fields are kept.
        if (procs != null)
        {
            if (procs != null)
            {
                for (int i = 0; i < procs.length; i++)
                {
                    ProcDef proc = procs[i];
                    if (proc.code != null)
                    {
                        for (int j = 0; j < proc.code.length; j++)
                            proc.code[j] = null;
                        proc.code = null;
                    }
                    procs[i] = null;
                }
            }
            procs = null;
        }
        if (exports != null)
        {
            for (int i = 0; i < exports.length; i++)
                exports[i] = null;
            exports = null;
        }
    }
}
