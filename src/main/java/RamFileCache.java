/*
 * Keeps whole files in memory by name. Bytes arrive in pieces through AddBytes, which appends them
 * to a growing array, and MarkComplete then seals the entry and creates a read pointer at zero.
 * Only sealed entries can be read, either in chunks through ReadBytes, which advances that
 * pointer, or as a separate copy through GetInputStream. The three maps share keys, and
 * DeleteFromCache clears a name from all of them. Deactivate makes every entry look uncached and
 * stops appends without discarding stored data.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.TreeMap;

class RamFileCache
{
    static LogManager logger = new LogManager(RamFileCache.class);

    /**
     * Each append replaces the stored array with a larger copy holding old and new bytes.
     */
    private TreeMap <String, byte[]> fileList = new TreeMap <String, byte[]> ();
    /**
     * Value "0" once sealed, switched to "1" the first time more bytes arrive after sealing.
     */
    private TreeMap <String, String> completeFileList = new TreeMap <String, String> ();
    /**
     * Entries are created only by MarkComplete, and SetFilePointer ignores names without one.
     */
    private TreeMap <String, Integer> filePointerList= new TreeMap <String, Integer> ();
    private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");

    /**
     * When false, IsCached reports false for every name, which also blocks reads, resets and input
     * streams.
     */
    boolean cacheState = true;

    public void SetMaxSize()
    {
    }

    public void Activate()
    {
        cacheState = true;
    }

    public void Deactivate()
    {
        cacheState = false;
    }

    public boolean IsCached(String mrlName)
    {
        if (!cacheState) return false;
        else return completeFileList.containsKey(mrlName);
    }

    public byte[] ReadBytes(String mrlName, int size)
    {
        int newReadSize = 0;
        int byteCopyStartOffset = 0;
        byte[] storeBytes = GetCachedFileBytes(mrlName);
        if (null == storeBytes) return null;

        Integer readPointer = GetFilePointer(mrlName);
        if (null == readPointer) return null;

        {
            int remainingBytes = storeBytes.length - readPointer.intValue();
            // At the end of the data this returns null and rewinds the pointer, so a caller
            // looping until null can read the file again from the start.
            if (remainingBytes == 0) { ResetFilePointer(mrlName); return null; }

            // For a 10-byte file read with size 4, successive calls return 4, 4 and 2 bytes, then
            // null.
            if (remainingBytes < size) newReadSize = remainingBytes ;
            else newReadSize = size ;
        }

        byte[] retValue = new byte [ newReadSize ];
        System.arraycopy(storeBytes, readPointer, retValue,
                byteCopyStartOffset, newReadSize);
        SetFilePointer(mrlName, new Integer(readPointer.intValue() + newReadSize));
        return retValue;
    }

    /**
     * Returns the count copied, or -1 at the end or for an unsealed name; outBuffer must have room
     * for size bytes from startPos or arraycopy throws.
     */
    public int ReadBytes(String mrlName, byte[] outBuffer, int startPos, int size)
    {
        byte[] retBytes = ReadBytes(mrlName, size) ;
        if (null == retBytes) return -1;

        System.arraycopy(retBytes, 0, outBuffer, startPos, retBytes.length);

        return retBytes.length ;
    }

    public void MarkComplete(String mrlName)
    {
        String completeFlag = "0";
        Integer readPointer = new Integer(0);

        // A second call on a sealed name returns here, so it does not rewind an existing read
        // pointer.
        if (IsCached(mrlName)) return; // if already cached completely, ignore this request
        if (!fileList.containsKey(mrlName))
        {
            logger.debug("Warning: Refusing to mark file \"" + mrlName +
                    " as complete before any data has been saved");
            return;
        }

        byte[] storeBytes = fileList.get(mrlName);
        if (storeBytes.length <= 0)
        {
            logger.debug("Warning: Refusing to mark file \"" + mrlName +
                    "\" of zero or invalid size as complete size:" + storeBytes.length);
            return;
        }
        logger.debug("Completed cache for file \"" + mrlName + "\" of size " + storeBytes.length +
                " byte(s)");
        completeFileList.put(mrlName, completeFlag);
        filePointerList.put(mrlName, readPointer);
    }

    /**
     * Only the first size bytes of inputBytes are kept, and size must not exceed its length or
     * arraycopy throws.
     */
    public void AddBytes(String mrlName, byte[] inputBytes, int size)
    {
        if (!cacheState) return;
        if ((inputBytes.length == 0) || (size == 0))
        {
            logger.debug("Warning: File \"" + mrlName + "\" -- refusing to save zero length buffer");
            return;
        }
        // Sealed entries accept no more bytes; the first rejected call flips the flag to "1" and
        // logs once, later calls change nothing.
        if (IsCached(mrlName))
        {
            int newStoreSize = 0;
            String curFlag = "" ;
            String newFlag = "1";
            curFlag = completeFileList.get(mrlName);
            if (fileList.containsKey(mrlName)) newStoreSize = fileList.get(mrlName).length;
            else logger.debug("Warning: File \"" + mrlName + "\" is marked complete "
                    + "but doesn't exist?");
            if (curFlag.equals("0"))
            {
                completeFileList.remove(mrlName);
                completeFileList.put(mrlName, newFlag);
                logger.debug("File \"" + mrlName + "\" is marked complete with " + newStoreSize +
                        " byte(s). Will not add any more bytes");
            }
        }
        else
        {
            byte[] storeBytes = null;
            if (fileList.containsKey(mrlName))
            {
                byte[] oldStoreBytes = fileList.get(mrlName);
                // With 100 stored bytes and size 50, the new 150-byte array holds the old bytes at
                // 0 to 99 and the new ones at 100 to 149.
                storeBytes = new byte[size + oldStoreBytes.length ];
                System.arraycopy(oldStoreBytes, 0, storeBytes, 0, oldStoreBytes.length);
                System.arraycopy(inputBytes, 0, storeBytes, oldStoreBytes.length, size);
                fileList.remove(mrlName);
                fileList.put(mrlName, storeBytes);
            }
            else
            {
                storeBytes = new byte[ size];
                System.arraycopy(inputBytes, 0, storeBytes, 0, size);
                fileList.put(mrlName, storeBytes);
                logger.debug("Created new store for \"" + mrlName + "\" with new " +
                        "buffer of size " + storeBytes.length + " byte(s)");
            }
        }
    }

    /**
     * After this the name can be built up again from scratch by AddBytes.
     */
    public void DeleteFromCache(String mrlName)
    {
        fileList.remove(mrlName);
        completeFileList.remove(mrlName);
        filePointerList.remove(mrlName);
    }

    /**
     * Plain negation of IsCached, so it also returns true for every name while the cache is
     * deactivated.
     */
    public boolean CachingIsIncomplete(String mrlName)
    {
        if (IsCached(mrlName)) return false;
        else return true;
    }

    public void Reset(String mrlName)
    {
        if (!IsCached(mrlName)) return; // Cannot reset a file which is not completely cached
        logger.debug("Resetting Read pointer for file \"" + mrlName + "\"");
        ResetFilePointer(mrlName);
    }

    public InputStream GetInputStream(String mrlName)
    {
        if (!IsCached(mrlName)) return null;
        byte[] storeBytes = GetCachedFileBytes(mrlName);
        if (null == storeBytes) return null;

        // The stream reads its own copy, so it neither moves nor depends on the ReadBytes pointer.
        byte[] inputBytes = new byte[ storeBytes.length];
        System.arraycopy(storeBytes, 0, inputBytes,
                0, storeBytes.length);
        InputStream ret = new ByteArrayInputStream(inputBytes);
        logger.debug("Returned input stream with " + inputBytes.length + " bytes " +
                "for file \"" + mrlName + "\"");

        return ret;
    }

    private void ResetFilePointer(String mrlName)
    {
        SetFilePointer(mrlName, new Integer( 0 ));
    }

    private void SetFilePointer(String mrlName, Integer pos)
    {
        if (!filePointerList.containsKey(mrlName))
        {
            logger.debug("Warning: SetFilePointer(): Non-existent file \"" + mrlName + "\"");
            return;
        }
        filePointerList.remove(mrlName);
        filePointerList.put(mrlName, pos);
    }

    private Integer GetFilePointer(String mrlName)
    {
        if (!filePointerList.containsKey(mrlName))
        {
            logger.debug("Warning: GetFilePointer(): Non-existent file \"" + mrlName + "\"");
            return null;
        }
        return filePointerList.get(mrlName);
    }

    /**
     * Returns the stored array itself rather than a copy; callers in this class only read from it.
     */
    private byte[] GetCachedFileBytes(String mrlName)
    {
        if (!IsCached(mrlName))
        {
            logger.debug("Warning: Requested for file \"" + mrlName + " which is not in our complete list");
            return null;
        }
        if (!fileList.containsKey(mrlName))
        {
            logger.debug("Warning: Strange that file \"" + mrlName + " is in our complete list, but we can't locate it");
            return null;
        }
        return fileList.get(mrlName);
    }

}
