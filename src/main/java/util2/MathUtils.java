/*
 * Small numeric helpers sharing one static Random: an integer square root, range tests and
 * clamping, bounded random ints, and a four-column row sort. It also has float bit conversions and
 * parsing that returns -1 instead of throwing.
 */
package util2;

import java.util.Random;

public final class MathUtils
{
    private static final Random random = new Random();

    // bitwise integer square root for values within +/- 2^32, Math.sqrt otherwise
    public static long sqrt( long n )
    {
        // Result is the square root rounded down, for example 10 gives 3. Any negative input gives
        // 0: d is never reached in the loop, and Math.sqrt of a negative is NaN, which casts to 0.
        if( n > 0x100000000L || n < -0x100000000L )
            return (long) Math.sqrt( n );
        long c, r, d;
        d = r = 0;
        c = 0x40000000;
        // c steps down the powers of four from 2^30, settling one result bit per pass over 16
        // passes.
        while( c != 0 )
        {
            d = r | c;
            r >>= 1;
            if( n >= d )
            {
                n -= d;
                r |= c;
            }
            c >>= 2;
        }
        return r;
    }

    public static int abs( int i )
    {
        return ( i < 0 ) ? ( -i ) : ( i );
    }

    /**
     * True only strictly between the bounds, given in either order: isBetween(5, 9, 1) is true,
     * isBetween(9, 9, 1) is false.
     */
    public static final boolean isBetween( int value, int a, int b )
    {
        return Math.min( a, b ) < value && Math.max( a, b ) > value;
    }

    /**
     * Bounds may come in either order, for example clamp(15, 10, 0) gives 10.
     */
    public static final int clamp( int value, int min, int max )
    {
        if( value < Math.min( min, max ) )
            value = Math.min( min, max );
        if( value > Math.max( min, max ) )
            value = Math.max( min, max );
        return value;
    }

    public static final int randomInt( int min, int max )
    {
        // When min is not below max, max is returned.
        if( min >= max )
            return max;
        // The shift clears the sign bit so the remainder is never negative, giving min up to max -
        // 1. For example, randomInt(3, 7) gives 3 to 6.
        return min + ( random.nextInt() >>> 1 ) % ( max - min );
    }

    // insertion sort of rows[0..last] by their first four columns
    public static final void sortRows( int[][] rows, int column, int last )
    {
        // Leaves rows untouched when rows is null, when last is 0 or less, or when last is not a
        // valid index; otherwise rows 0..last end up ascending.
        if( rows == null || last <= 0 || last >= rows.length )
            return;
        int occupied = rows.length;
        int start = clamp( 0, 0, occupied - 1 );
        int limit = clamp( last, 0, occupied - 1 );
        for( int cursor = start + 1 ; cursor <= limit ; cursor++ )
        {
            int target;
            // Finds the first earlier row not less than the cursor row, comparing columns 0 to 3
            // in turn. An exact tie also stops the scan, so rows equal in all four columns end up
            // in reverse input order.
            for( target = start ; target < cursor ; target++ )
            {
                if( rows[target][0] < rows[cursor][0] )
                    continue;
                if( rows[target][0] == rows[cursor][0] )
                {
                    if( rows[target][1] < rows[cursor][1] )
                        continue;
                    if( rows[target][1] == rows[cursor][1] )
                    {
                        if( rows[target][2] < rows[cursor][2] )
                            continue;
                        if( rows[target][2] == rows[cursor][2] && rows[target][3] < rows[cursor][3] )
                            continue;
                    }
                }
                break;
            }
            // Only row references move: rows from target up shift down one place and the cursor
            // row fills the gap.
            int cachedRow[] = rows[cursor];
            for( int shift = cursor ; shift > target ; shift-- )
                rows[shift] = rows[shift - 1];
            rows[target] = cachedRow;
        }
    }

    public static int floatToBits( float value )
    {
        return Float.floatToIntBits( value );
    }

    public static float intBitsToFloat( int bits )
    {
        return Float.intBitsToFloat( bits );
    }

    public static float parseFloat( String str )
    {
        // -1 is returned both for text reading -1 and for anything that fails to parse, null
        // included.
        float f = -1;
        try
        {
            f = Float.parseFloat( str );
        }
        catch( Exception e )
        {
        }
        return f;
    }

    public static int parseInt( String str )
    {
        // Same -1 result for a parsed -1 and for a failure.
        int i = -1;
        try
        {
            i = Integer.parseInt( str );
        }
        catch( Exception e )
        {
        }
        return i;
    }
}
