/*
 * Replays a recorded RFB session from an FBS file. The file has a 12-byte header, then blocks,
 * each holding a 4-byte length, data padded to a multiple of 4 and a 4-byte timestamp in ms.
 * FbsInputStream unwraps the blocks into one byte stream, and is reads it through an 8-byte
 * pushback. The handshake methods are called in protocol order, and readServerInit records
 * serverInitEnd and turns on pacing. After that, nextBlock holds each block until the playback
 * clock (clockBase, wallBase, paused) reaches its timestamp. pause, resume, seek and close change
 * that clock under this object's monitor and wake the reader. A backward seek makes the reader
 * reopen the file and skip back to serverInitEnd. getTotalFrameBufferUpdates reads the whole file
 * on a separate stream, filling the RamFileCache when there is one.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.URL;

/**
 * Reads the server side of a recorded RFB session from an FBS file. The handshake is read as it
 * was recorded; what a client would send goes nowhere. In the normal protocol each block is
 * handed on when the playback clock reaches its timestamp.
 */
class RfbProto
{
    static LogManager logger = new LogManager(RfbProto.class);

    /**
     * Twelve bytes, checked every time the recording is opened.
     */
    static final String FBS_HEADER = "FBS 001.000\n";

    // Server message types
    final static int FramebufferUpdate = 0, SetColourMapEntries = 1, Bell = 2, ServerCutText = 3;

    // Encodings and pseudo-encodings
    final static int EncodingRaw = 0, EncodingCopyRect = 1, EncodingRRE = 2, EncodingCoRRE = 4,
        EncodingHextile = 5, EncodingZlib = 6, EncodingTight = 7, EncodingZRLE = 16,
        EncodingXCursor = -240, EncodingRichCursor = -239, EncodingPointerPos = -232,
        EncodingLastRect = -224, EncodingNewFBSize = -223;

    OrkMP viewer;
    String playURL;
    DataInputStream is;
    PushbackInputStream pushback;
    FbsInputStream fbs;
    RamFileCache cache;

    int serverMajor, serverMinor, clientMajor, clientMinor;
    boolean protocolTightVNC;
    int framebufferWidth, framebufferHeight, bitsPerPixel, depth;
    boolean bigEndian, trueColour;
    int redMax, greenMax, blueMax, redShift, greenShift, blueShift;
    String desktopName;
    boolean inNormalProtocol = false;

    // playback clock: clockBase msecs at wall time wallBase, frozen while paused
    long clockBase = 0;
    /**
     * The clock runs from construction, because paused starts false.
     */
    long wallBase = System.currentTimeMillis();
    boolean paused = false;
    /**
     * rewindPending is set by a backward seek and cleared by FbsInputStream.rewind. atMessageStart
     * is true only while readServerMessageType waits for a type byte, the one point where the
     * reader can go back without leaving a message half read.
     */
    boolean rewindPending = false;
    boolean rewound = false;
    boolean atMessageStart = false;
    boolean closed = false;
    /**
     * The count of data bytes through the end of ServerInit, which rewind skips to.
     */
    long serverInitEnd = 0;
    long totalDurationInMSec = 0;

    long statStart = System.currentTimeMillis();
    long bytesRead = 0;
    DataOutputStream session;
    long sessionStartTs;

    RfbProto(String url, OrkMP v, boolean cacheIt) throws IOException
    {
        viewer = v;
        playURL = url;
        if (cacheIt)
        {
            cache = new RamFileCache();
        }
        fbs = new FbsInputStream();
        // The pushback holds 8 bytes so that writeVersionMsg can peek at 5 and put them back.
        pushback = new PushbackInputStream(fbs, 8);
        is = new DataInputStream(pushback);
    }

    // Opens the recording: from the cache once it is complete, through the page's
    // SocketFactory when one is named, or from the URL.
    InputStream openRecording() throws IOException
    {
        // The cache is used only once it reports the URL as cached, which
        // getTotalFrameBufferUpdates arranges after a complete read. Reset then reads from the
        // start.
        if (cache != null && cache.IsCached(playURL))
        {
            cache.Reset(playURL);
            return new InputStream()
            {
                public int read() throws IOException
                {
                    byte[] b = new byte[1];
                    return read(b, 0, 1) < 0 ? -1 : (b[0] & 0xff);
                }
                public int read(byte[] b, int off, int len)
                {
                    // A zero-length read returns 0 without asking the cache, as the InputStream
                    // contract requires.
                    return len == 0 ? 0 : cache.ReadBytes(playURL, b, off, len);
                }
            };
        }
        if (viewer.socketFactory != null)
        {
            try
            {
                SocketFactory factory = (SocketFactory) Class.forName(viewer.socketFactory)
                    .getDeclaredConstructor().newInstance();
                logger.debug("Using socket factory " + viewer.socketFactory);
                // An applet passes the viewer, and a standalone run passes its command-line
                // arguments. The port is 0.
                return (viewer.inAnApplet ? factory.createSocket(playURL, 0, viewer)
                        : factory.createSocket(playURL, 0, viewer.mainArgs)).getInputStream();
            }
            catch (ReflectiveOperationException e)
            {
                throw new IOException("Cannot use SocketFactory " + viewer.socketFactory + ": " + e);
            }
        }
        return new URL(playURL).openStream();
    }

    static void readHeader(DataInputStream in) throws IOException
    {
        byte[] b = new byte[FBS_HEADER.length()];
        in.readFully(b);
        // ISO-8859-1 maps each byte to one char, so the comparison is exact.
        if (!new String(b, "ISO-8859-1").equals(FBS_HEADER))
        {
            throw new IOException("Incorrect FBS file signature");
        }
    }

    //
    // Handshake
    //
    void readVersionMsg() throws IOException
    {
        byte[] b = new byte[12];
        is.readFully(b);
        String s = new String(b, "ISO-8859-1");
        // Only "RFB ", three digits, a dot, three digits and a newline are accepted.
        if (!s.matches("RFB \\d{3}\\.\\d{3}\n"))
        {
            throw new IOException("The recording is not of an RFB session");
        }
        serverMajor = Integer.parseInt(s.substring(4, 7));
        serverMinor = Integer.parseInt(s.substring(8, 11));
        if (serverMajor < 3)
        {
            throw new IOException("RFB server does not support protocol version 3");
        }
    }

    // The client's answer is not recorded: take the server's version, unless what the
    // server sent next is a 3.3 security type (a word, where 3.7 sends a count byte).
    void writeVersionMsg() throws IOException
    {
        clientMajor = 3;
        // Examples: a server at 3.8 or any 4.x gives 8, 3.7 gives 7, and anything else gives 3.
        clientMinor = (serverMajor > 3 || serverMinor >= 8) ? 8 : (serverMinor == 7 ? 7 : 3);
        if (clientMinor >= 7)
        {
            byte[] b = new byte[5];
            int n = 0, r;
            // read may return fewer bytes than asked, so it loops. unread puts back all that was
            // read, so negotiateSecurity sees the same bytes.
            while (n < 5 && (r = pushback.read(b, n, 5 - n)) > 0)
            {
                n += r;
            }
            pushback.unread(b, 0, n);
            // A 3.3 server sends a 4-byte type. Type 2 gives 00 00 00 02, so b[3] is nonzero and
            // the minor becomes 3. Type 0 is followed by a reason length whose first byte is 0 for
            // short reasons. A 3.7 server with one type 2 starts 01 02, and b[0] is nonzero, so 7
            // stays. A 3.7 failure with a 20-byte reason gives 00 00 00 00 14, and 7 stays.
            if (n == 5 && b[0] == 0 && b[1] == 0 && b[2] == 0 && (b[3] != 0 || b[4] == 0))
            {
                clientMinor = 3;
            }
        }
    }

    int negotiateSecurity() throws Exception
    {
        if (clientMinor < 7)
        {
            // In 3.3 the server picks the type itself. A type of 0 is followed by a reason, which
            // readConnFailedReason throws.
            int secType = is.readInt();
            if (secType == 0)
            {
                readConnFailedReason();
            }
            if (secType != 1 && secType != 2)
            {
                throw new Exception("Unknown security type from RFB server: " + secType);
            }
            return secType;
        }
        int nTypes = is.readUnsignedByte();
        if (nTypes == 0)
        {
            readConnFailedReason();
        }
        int secType = 0;
        for (int i = 0; i < nTypes; i++)
        {
            int t = is.readUnsignedByte();
            // Type 16 wins wherever it appears in the list. Otherwise the first 1 or 2 is kept.
            // For the list 2, 16, 1, the value goes 2, then 16, and then 1 is passed over, so 16
            // is returned.
            if (t == 16 || (secType == 0 && (t == 1 || t == 2)))
            {
                secType = (secType == 16) ? 16 : t;
            }
        }
        if (secType == 0)
        {
            throw new Exception("Server did not offer supported security type");
        }
        return secType;
    }

    void readConnFailedReason() throws Exception
    {
        throw new Exception(readString());
    }

    String readString() throws IOException
    {
        // A 4-byte big-endian length comes first, then that many bytes.
        byte[] b = new byte[is.readInt()];
        is.readFully(b);
        return new String(b, "ISO-8859-1");
    }

    void initCapabilities()
    {
        // The flag makes readServerInit skip the capability lists that follow the desktop name.
        protocolTightVNC = true;
    }

    // The client asks for no tunnel, so only the list is read.
    void setupTunneling() throws IOException
    {
        // The tunnel list is read as a count followed by 16 bytes an entry.
        is.skipBytes(is.readInt() * 16);
    }

    int negotiateAuthenticationTight() throws Exception
    {
        int nTypes = is.readInt();
        if (nTypes == 0)
        {
            // An empty list means no authentication, returned as type 1.
            return 1;
        }
        int authType = 0;
        for (int i = 0; i < nTypes; i++)
        {
            int code = is.readInt();
            // Each entry is a 4-byte code followed by 12 more bytes, which are skipped.
            is.skipBytes(12);
            if (authType == 0 && (code == 1 || code == 2))
            {
                authType = code;
            }
        }
        if (authType == 0)
        {
            throw new Exception("No suitable authentication scheme on the server");
        }
        return authType;
    }

    void authenticateNone() throws Exception
    {
        if (clientMinor >= 8)
        {
            // Only from 3.8 on does the server send a result after no authentication.
            readSecurityResult("No authentication");
        }
    }

    void authenticateVNC(String pw) throws Exception
    {
        byte[] challenge = new byte[16];
        is.readFully(challenge);
        byte[] key = new byte[8];
        byte[] pwBytes = pw.getBytes("ISO-8859-1");
        // The key array starts zeroed, so a shorter password is padded with zeros and a longer one
        // is cut at 8 bytes.
        System.arraycopy(pwBytes, 0, key, 0, Math.min(8, pwBytes.length));
        DesCipher des = new DesCipher(key);
        // The 16-byte challenge is encrypted in place as two 8-byte DES blocks. Nothing is sent;
        // the recorded server's result follows in the stream.
        des.encrypt(challenge, 0, challenge, 0);
        des.encrypt(challenge, 8, challenge, 8);
        readSecurityResult("VNC authentication");
    }

    void readSecurityResult(String authType) throws Exception
    {
        int result = is.readInt();
        if (result == 0)
        {
            logger.debug(authType + ": success");
            return;
        }
        // From 3.8 on a reason string follows. Before that, the result code alone is turned into a
        // message, with 2 shown as too many tries.
        String reason = (clientMinor >= 8) ? readString() : (result == 2 ? "too many tries" : "failed");
        throw new Exception(authType + ": " + reason);
    }

    void writeClientInit()
    {
    }

    void readServerInit() throws IOException
    {
        framebufferWidth = is.readUnsignedShort();
        framebufferHeight = is.readUnsignedShort();
        bitsPerPixel = is.readUnsignedByte();
        depth = is.readUnsignedByte();
        bigEndian = is.readUnsignedByte() != 0;
        trueColour = is.readUnsignedByte() != 0;
        redMax = is.readUnsignedShort();
        greenMax = is.readUnsignedShort();
        blueMax = is.readUnsignedShort();
        redShift = is.readUnsignedByte();
        greenShift = is.readUnsignedByte();
        blueShift = is.readUnsignedByte();
        // These are the 3 padding bytes that end the 16-byte pixel format.
        is.skipBytes(3);
        desktopName = readString();
        if (protocolTightVNC)
        {
            int nServerMsgs = is.readUnsignedShort();
            int nClientMsgs = is.readUnsignedShort();
            int nEncodings = is.readUnsignedShort();
            // The 2 bytes are padding, and each entry is 16 bytes. For example, 3 server, 4 client
            // and 10 encodings give 2 + 17 * 16 = 274 bytes.
            is.skipBytes(2 + (nServerMsgs + nClientMsgs + nEncodings) * 16);
        }
        // consumed counts only data bytes handed on, not FBS framing, which is what rewind's skip
        // counts too.
        serverInitEnd = fbs.consumed;
        // From here on, nextBlock paces blocks by their timestamps.
        inNormalProtocol = true;
    }

    // What a client sends goes nowhere: the server's answers are in the recording.
    void writeSetEncodings(int[] encs, int len)
    {
    }

    void writeClientCutText(String text)
    {
    }

    //
    // The recording's length, read once beside playback
    //
    int getTotalFrameBufferUpdates() throws IOException
    {
        int blocks = 0;
        // This is a second stream, separate from fbs, so playback is not disturbed.
        DataInputStream in = new DataInputStream(openRecording());
        try
        {
            byte[] header = new byte[FBS_HEADER.length()];
            in.readFully(header);
            // The header goes into the cache too, so the cached copy is a whole file that
            // readHeader accepts.
            add(header, header.length);
            byte[] word = new byte[4];
            // The first byte is read alone so that a clean end returns -1, while a block cut short
            // throws EOFException from readFully.
            while (in.read(word, 0, 1) == 1)
            {
                in.readFully(word, 1, 3);
                int len = (int) readU32(word, 0);
                // The padded data is followed by the 4-byte timestamp: a length of 5 reads 8 + 4 =
                // 12 bytes.
                byte[] data = new byte[((len + 3) & ~3) + 4];
                in.readFully(data);
                add(word, 4);
                add(data, data.length);
                // Each block overwrites the total, so the last block's timestamp becomes the
                // duration.
                totalDurationInMSec = readU32(data, data.length - 4);
                blocks++;
            }
            // This is reached only at a clean end. A recording cut short is never marked complete.
            if (cache != null)
            {
                cache.MarkComplete(playURL);
            }
        }
        catch (EOFException e)
        {
            logger.debug("getTotalFrameBufferUpdates() recording cut short after " + blocks + " blocks");
        }
        finally
        {
            in.close();
        }
        logger.debug("getTotalFrameBufferUpdates() " + blocks + " blocks, " + totalDurationInMSec + " msecs");
        return blocks;
    }

    private void add(byte[] b, int len)
    {
        if (cache != null)
        {
            cache.AddBytes(playURL, b, len);
        }
    }

    static long readU32(byte[] b, int off)
    {
        // The first byte is widened to long, so bytes FF 00 00 01 give 4278190081 rather than a
        // negative number.
        return ((b[off] & 0xffL) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    long getTotalDurationInMSec()
    {
        return totalDurationInMSec;
    }

    //
    // Playback
    //
    synchronized long clockMs()
    {
        // For example, with clockBase 5000 and 2500 ms gone since wallBase, the clock reads 7500.
        // While paused it stays at 5000.
        return paused ? clockBase : clockBase + System.currentTimeMillis() - wallBase;
    }

    synchronized void pause()
    {
        // The clock is frozen at its current reading before paused is set. The wake-up makes
        // nextBlock wait with no timeout.
        clockBase = clockMs();
        paused = true;
        notifyAll();
    }

    synchronized void resume()
    {
        if (paused)
        {
            // wallBase is moved to now, so the time spent paused is not counted.
            wallBase = System.currentTimeMillis();
            paused = false;
            notifyAll();
        }
    }

    void stop()
    {
        // Pausing first keeps the clock at 0 after the seek.
        pause();
        seekOffsetInMSecs(0);
    }

    // Forward, the blocks up to the new time are handed on without waiting; backward, the
    // reader starts again after ServerInit at the next message.
    void seekOffsetInMSecs(long ms)
    {
        logger.debug("seekOffsetInMSecs() " + ms + " msecs");
        synchronized (this)
        {
            // A backward seek rewinds only when past ServerInit and before the current block's
            // time; at block 8000, seeking to 3000 rewinds. A forward seek only moves the clock:
            // seeking to 12000 passes all blocks up to 12000 at once.
            if (fbs.consumed > serverInitEnd && ms < fbs.timestamp)
            {
                rewindPending = true;
            }
            clockBase = ms;
            wallBase = System.currentTimeMillis();
            notifyAll();
        }
        if (viewer.vc != null)
        {
            // The audio is moved after the monitor is released.
            viewer.vc.seekAudio(ms);
        }
    }

    int readServerMessageType() throws IOException
    {
        while (true)
        {
            try
            {
                // A rewind happens only here, between messages, so no message is split across the
                // old and new positions.
                if (rewindPending)
                {
                    fbs.rewind();
                }
                // While this flag is set, nextBlock may throw SeekInterrupt. The loop catches it
                // and goes round again, and this time it rewinds.
                atMessageStart = true;
                int type = is.readUnsignedByte();
                atMessageStart = false;
                return type;
            }
            catch (SeekInterrupt e)
            {
            }
        }
    }

    long kbitsPerSecond()
    {
        long ms = System.currentTimeMillis() - statStart;
        // Bits per millisecond are kbit/s: 250000 bytes over 2000 ms gives 1000. The count
        // includes 8 framing bytes a block but not the padding.
        return ms > 0 ? bytesRead * 8 / ms : 0;
    }

    synchronized void close()
    {
        // The flag makes a waiting nextBlock throw EOFException. Closing the source also ends a
        // blocked read, and errors from the close are ignored.
        closed = true;
        notifyAll();
        try
        {
            fbs.in.close();
        }
        catch (Exception e)
        {
        }
    }

    boolean closed()
    {
        return closed;
    }

    //
    // Session recording: what is read from now on, as a new FBS file
    //
    void startSession(String fname) throws IOException
    {
        // From here on nextBlock copies each block into this file.
        session = new DataOutputStream(new FileOutputStream(fname));
        session.writeBytes(FBS_HEADER);
        // Block times in the new file are counted from the clock at this moment: started at 4000,
        // a block at 4500 is written as 500.
        sessionStartTs = clockMs();
    }

    void closeSession() throws IOException
    {
        if (session != null)
        {
            session.close();
            // Setting session to null stops nextBlock from writing.
            session = null;
        }
    }

    // A SeekInterrupt ends a wait at a message's start when the reader must go back.
    static class SeekInterrupt extends IOException
    {
        static final long serialVersionUID = 1L;
    }

    /**
     * The recording's data, block by block, paced by the playback clock.
     */
    class FbsInputStream extends InputStream
    {
        DataInputStream in;
        /**
         * The buffer starts empty, so the first read pulls a block.
         */
        byte[] buf = new byte[0];
        int pos = 0;
        long timestamp = 0;
        long consumed = 0;
        /**
         * skipping is set while rewind skips, so the skipped blocks are delivered without waiting.
         */
        boolean skipping = false;

        FbsInputStream() throws IOException
        {
            in = new DataInputStream(openRecording());
            readHeader(in);
        }

        void rewind() throws IOException
        {
            logger.debug("rewind() starting again after ServerInit");
            // The reopen comes from the cache once the recording is complete.
            in.close();
            in = new DataInputStream(openRecording());
            readHeader(in);
            buf = new byte[0];
            pos = 0;
            consumed = 0;
            timestamp = 0;
            rewindPending = false;
            skipping = true;
            try
            {
                // InputStream's skip reads and discards through read, so consumed ends at
                // serverInitEnd. Timestamp and buffer then match that point.
                skip(serverInitEnd);
            }
            finally
            {
                skipping = false;
            }
            rewound = true;
        }

        public int read() throws IOException
        {
            // nextBlock returns false only at the end of the recording mid-message, or before
            // pacing starts. At a message start it waits instead.
            if (pos == buf.length && !nextBlock())
            {
                return -1;
            }
            consumed++;
            return buf[pos++] & 0xff;
        }

        public int read(byte[] b, int off, int len) throws IOException
        {
            if (len == 0)
            {
                return 0;
            }
            if (pos == buf.length && !nextBlock())
            {
                return -1;
            }
            int n = Math.min(len, buf.length - pos);
            System.arraycopy(buf, pos, b, off, n);
            pos += n;
            consumed += n;
            return n;
        }

        // Reads the next block, then waits until the clock reaches its time. At the end of
        // the recording, waits for a seek or a stop.
        boolean nextBlock() throws IOException
        {
            byte[] data = null;
            long ts = 0;
            // A -1 marks the end of the recording, and data stays null.
            int first = in.read();
            if (first >= 0)
            {
                // The big-endian length is built from this first byte, one more byte and a short.
                int len = (first << 24) | (in.readUnsignedByte() << 16) | in.readUnsignedShort();
                data = new byte[len];
                in.readFully(data);
                // The padding runs to a 4-byte boundary: a length of 5 skips 3.
                in.skipBytes(((len + 3) & ~3) - len);
                ts = in.readInt() & 0xffffffffL;
            }
            synchronized (RfbProto.this)
            {
                // The handshake and rewind skipping never wait, and close ends any wait.
                while (inNormalProtocol && !skipping && !closed)
                {
                    if (rewindPending)
                    {
                        // At a message start the reader is thrown back to rewind. In mid-message
                        // the block is delivered so that the message can finish first.
                        if (atMessageStart)
                        {
                            throw new SeekInterrupt();
                        }
                        break;
                    }
                    if (data == null)
                    {
                        // At the end of the recording, a reader in mid-message gets -1. At a
                        // message start it waits for a seek or close.
                        if (!atMessageStart)
                        {
                            break;
                        }
                        waitClock(0);
                        continue;
                    }
                    // Example: a block at 7000 with the clock at 6200 waits 800 ms and checks
                    // again. While paused the wait has no timeout.
                    long delay = ts - clockMs();
                    if (delay <= 0)
                    {
                        break;
                    }
                    waitClock(paused ? 0 : delay);
                }
                if (closed)
                {
                    throw new EOFException("Recording closed");
                }
                if (data != null)
                {
                    timestamp = ts;
                }
            }
            if (data == null)
            {
                return false;
            }
            // Blocks are written after their wait, so the session file gets what was actually
            // played, with FBS framing and padding.
            if (session != null)
            {
                session.writeInt(data.length);
                session.write(data);
                session.write(new byte[((data.length + 3) & ~3) - data.length]);
                // Blocks timed before the session start, such as those after a rewind, are written
                // as 0.
                session.writeInt((int) Math.max(0, ts - sessionStartTs));
            }
            buf = data;
            pos = 0;
            // The 8 counts the length and timestamp words.
            bytesRead += data.length + 8;
            return true;
        }

        void waitClock(long ms) throws IOException
        {
            try
            {
                // The caller holds this monitor, and wait releases it so that pause, seek and
                // close can run.
                RfbProto.this.wait(ms);
            }
            catch (InterruptedException e)
            {
                // An interrupt becomes an EOFException, so readers treat it as the end of the
                // recording.
                throw new EOFException("Interrupted");
            }
        }
    }
}
