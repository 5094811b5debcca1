/*
 * Package-private holder of three int fields: a name index, a size and an end offset.
 */
package app.script;

final class ProcEntry
{
    int nameIndex;
    int size;
    int endOffset;
}
