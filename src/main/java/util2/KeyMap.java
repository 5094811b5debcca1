/*
 * Looks up a key code's position in a table; setCode rewrites the code stored at a position, so
 * later lookups find the new code.
 */
package util2;

public final class KeyMap
{
    private static final int[] codes = { -1, -4, -2, -3, -5, -6, -7, 35, 42, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 999 };

    private KeyMap()
    {
    }

    public static final int indexOf( int code )
    {
        int pos = -1;
        for( int i = 0 ; i < codes.length ; i++ )
            if( codes[i] == code )
            {
                pos = i;
                break;
            }
        return pos;
    }

    public static final void setCode( int key, int code )
    {
        if( key >= 0 && key < codes.length )
            codes[key] = code;
    }
}
