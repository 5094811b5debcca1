/*
 * Fetches resource bytes for a game context, either as a loose file or as an entry inside numbered
 * pack files. The constructor reads an index mapping each entry name to an offset, length and pack
 * number. loadResource tries the loose file first, then the cached pack, then reads and caches the
 * pack. When the context is encrypted, each result is passed through AnimData.invertBytes before
 * it is returned.
 */
package util2;

import app.anim.AnimData;
import app.anim.GameContext;

import java.io.DataInputStream;
import java.util.Hashtable;

public final class ResourcePack
{
    /**
     * Maps each entry name to its position in load order, which selects its triple in entryInfo.
     */
    private Hashtable /* <String, Short> */ nameIndex    = new Hashtable();
    /**
     * Three ints per entry: byte offset within its pack, length and pack number.
     */
    private int[]                          entryInfo    = null;
    private int[]                          packSizes  = null;
    /**
     * Whole pack contents, cached on first use and reused for later entries.
     */
    private byte[][]                       packData     = null;
    private boolean[]                      loaded       = null;
    private String                         folderPrefix = null;
    private boolean                        encrypted    = false;
    private String                         packPrefix   = "";
    private GameContext                    context     = null;

    public ResourcePack( GameContext owner )
    {
        context = owner;
        // For a context path p, files live under /res/imgs_p/. The index there is p_filePacks.bin
        // and the packs are p_0.aep, p_1.aep and so on.
        folderPrefix = "imgs_" + context.getPath() + "/";
        encrypted = context.isEncrypted();
        packPrefix = context.getPath() + "_";
        loadIndex( "/res/" + folderPrefix + packPrefix + "filePacks.bin" );
        clearLoaded();
    }

    private void loadIndex( String path )
    {
        DataInputStream stream = AnimData.openStream( path );
        // Without an index the arrays stay null and the name table is empty, so only loose files
        // can be found.
        if( stream == null )
            return;
        nameIndex.clear();
        try
        {
            int index = 0;
            // Layout: pack count and entry count as shorts. Then, for each pack, a short entry
            // count followed by that many records of name, offset and length.
            int packCount = stream.readShort();
            int indexCount = stream.readShort();
            entryInfo = new int[indexCount * 3];
            packSizes = new int[packCount];
            packData = new byte[packCount][];
            loaded = new boolean[packCount];
            for( int p = 0 ; p < packCount ; p++ )
            {
                int totalSize = 0;
                short count = stream.readShort();
                for( int i = 0 ; i < count ; i++ )
                {
                    String name = AnimData.readString( stream );
                    entryInfo[index++] = stream.readInt();
                    entryInfo[index++] = stream.readInt();
                    // A pack's size is the sum of its entries' lengths.
                    totalSize += entryInfo[index - 1];
                    entryInfo[index++] = p;
                    nameIndex.put( name, new Short( (short) nameIndex.size() ) );
                }
                packSizes[p] = totalSize;
            }
        }
        catch( Exception e )
        {
        }
        finally
        {
            // A read failure keeps the entries read before it. The stream is closed either way.
            if( stream != null )
                try
                {
                    stream.close();
                }
                catch( Exception e )
                {
                }
        }
    }

    public final String getPrefix()
    {
        return folderPrefix;
    }

    private void clearLoaded()
    {
        // Does nothing when no index was loaded.
        if( loaded == null )
            return;
        for( int i = 0 ; i < loaded.length ; i++ )
            loaded[i] = false;
    }

    public final byte[] loadResource( String resName )
    {
        byte[] result = null;
        // A loose file with the exact name takes precedence over any pack entry.
        if( ( result = AnimData.readResourceBytes( "/res/" + folderPrefix + resName, 0, -1 ) ) != null )
        {
            if( encrypted )
                AnimData.invertBytes( result );
            return result;
        }
        Object value = nameIndex.get( resName );
        short index = -1;
        if( value != null )
            index = ( (Short) value ).shortValue();
        // Unknown names give null.
        if( index < 0 )
            return null;
        int entryOffset = entryInfo[index * 3 + 0];
        int entryLength = entryInfo[index * 3 + 1];
        int packIndex = entryInfo[index * 3 + 2];
        // The entry is copied out of the cached pack, so decoding the result leaves the cached
        // bytes as they were read.
        if( packData[packIndex] != null )
        {
            result = new byte[entryLength];
            System.arraycopy( packData[packIndex], entryOffset, result, 0, entryLength );
            if( encrypted )
                AnimData.invertBytes( result );
            return result;
        }
        byte[] packBytes = null;
        // If the pack is not loaded yet, it is read whole and cached, then the entry is copied. If
        // the pack file cannot be read, null is returned.
        if( ( packBytes = AnimData.readResourceBytes( "/res/" + folderPrefix + packPrefix + packIndex + ".aep", 0, -1 ) ) != null )
        {
            packData[packIndex] = packBytes;
            result = new byte[entryLength];
            System.arraycopy( packBytes, entryOffset, result, 0, entryLength );
        }
        if( result != null )
        {
            if( encrypted )
                AnimData.invertBytes( result );
            return result;
        }
        if( result != null && encrypted )
            AnimData.invertBytes( result );
        return result;
    }
}
