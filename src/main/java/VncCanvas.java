/*
 * Plays a recorded RFB session onto an AWT canvas. processNormalProtocol first seeks the recording
 * and its audio to the start offset. It then loops reading server messages and hands each
 * framebuffer-update rectangle to the decoder for its encoding. The decoders write RGB ints into
 * pixels, the array that backs memImage, and widen a dirty box that readFramebufferUpdate turns
 * into a scaled repaint. The zlib, ZRLE and Tight inflaters keep their state from rectangle to
 * rectangle and are dropped or reset when the recording reports a rewind.
 */
import java.awt.Canvas;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;

/**
 * The desktop of the recording: reads the server messages from RfbProto and draws them into
 * memImage, which paint() shows, scaled when the scaling factor asks for it.
 */
class VncCanvas extends Canvas
{
    static final long serialVersionUID = 1L;
    static LogManager logger = new LogManager(VncCanvas.class);

    OrkMP viewer;
    RfbProto rfb;
    DataInputStream is;
    int maxWidth, maxHeight;
    BufferedImage memImage;
    /**
     * The image's own data array, one int per pixel, row-major with stride fbWidth; a decoder
     * writing here changes what paint draws.
     */
    int[] pixels;
    int fbWidth, fbHeight;
    int scaledWidth, scaledHeight;
    /**
     * Colour map for formats that are not true colour, filled by SetColourMapEntries and indexed
     * by the low 8 bits of a pixel.
     */
    int[] colors = new int[256];
    /**
     * Bytes of one pixel on the wire, from bitsPerPixel; pixelAt reads any value other than 1 or 2
     * as 4 bytes.
     */
    int bytesPerPixel;
    boolean inputEnabled = true;
    String audioUrl;

    /**
     * Each zlib-based encoding uses one continuous stream across rectangles, so these inflaters
     * carry their state from one update to the next.
     */
    Inflater zlibInflater = new Inflater();
    Inflater zrleInflater = new Inflater();
    /**
     * Tight's four streams, indexed by the stream id in the control byte; a slot is null until
     * first used or after a reset request.
     */
    Inflater[] tightInflaters = new Inflater[4];

    // soft cursor
    BufferedImage cursorImage;
    /**
     * Pointer position in framebuffer pixels and the shape's hotspot; the image's top-left corner
     * is at (cursorX - hotX, cursorY - hotY).
     */
    int cursorX, cursorY, hotX, hotY;

    // area changed by the current update
    int dirtyX1, dirtyY1, dirtyX2, dirtyY2;

    public VncCanvas(OrkMP v) throws IOException
    {
        // A limit of 0 turns autoscaling off, so the size comes from the scaling factor alone.
        this(v, 0, 0);
    }

    public VncCanvas(OrkMP v, int maxWidth, int maxHeight) throws IOException
    {
        viewer = v;
        rfb = v.rfb;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        // Without a recording, the stream and the pixel size stay unset and the canvas stays
        // empty.
        if (rfb != null)
        {
            is = rfb.is;
            bytesPerPixel = rfb.bitsPerPixel / 8;
        }
        updateFramebufferSize();
    }

    // (Re)creates the desktop image at the recording's size; empty without a recording.
    void updateFramebufferSize()
    {
        fbWidth = (rfb == null) ? 0 : rfb.framebufferWidth;
        fbHeight = (rfb == null) ? 0 : rfb.framebufferHeight;
        if (fbWidth > 0 && fbHeight > 0)
        {
            memImage = new BufferedImage(fbWidth, fbHeight, BufferedImage.TYPE_INT_RGB);
            // This is the image's data array itself, so writes to pixels appear in memImage with
            // no further copy.
            pixels = ((DataBufferInt) memImage.getRaster().getDataBuffer()).getData();
        }
        else
        {
            memImage = null;
            pixels = new int[0];
        }
        // Autoscaling takes the smaller percentage that fits and never enlarges: a 1600x900
        // desktop in 800x600 gives min(50, 66) = 50, so the canvas is 800x450.
        int scale = viewer.options.scalingFactor;
        if (viewer.options.autoScale && maxWidth > 0 && fbWidth > 0)
        {
            scale = Math.min(100, Math.min(maxWidth * 100 / fbWidth, maxHeight * 100 / fbHeight));
        }
        // Integer division rounds down, so 1024 at 75 % gives 768.
        scaledWidth = fbWidth * scale / 100;
        scaledHeight = fbHeight * scale / 100;
        setSize(scaledWidth, scaledHeight);
    }

    public Dimension getPreferredSize()
    {
        return new Dimension(scaledWidth, scaledHeight);
    }

    public Dimension getMinimumSize()
    {
        return getPreferredSize();
    }

    public Dimension getMaximumSize()
    {
        return getPreferredSize();
    }

    /**
     * Calls paint directly and skips the background clear that Canvas.update does, so the desktop
     * isn't blanked before each redraw.
     */
    public void update(Graphics g)
    {
        paint(g);
    }

    public void paint(Graphics g)
    {
        if (memImage == null)
        {
            return;
        }
        // The image is scaled only when a size differs; at 100 % it is copied one to one.
        if (scaledWidth != fbWidth || scaledHeight != fbHeight)
        {
            paintScaledFrameBuffer(g);
        }
        else
        {
            g.drawImage(memImage, 0, 0, null);
        }
        // Read once into a local, so the null check and the drawing use the same image even if
        // cursorImage changes meanwhile.
        BufferedImage cursor = cursorImage;
        if (cursor != null)
        {
            // Position and size use the desktop's scale ratio: with fbWidth 1000 shown at 500, a
            // pointer at x 400 with hotX 4 is drawn at 198.
            g.drawImage(cursor, (cursorX - hotX) * scaledWidth / fbWidth, (cursorY - hotY) * scaledHeight / fbHeight,
                cursor.getWidth() * scaledWidth / fbWidth, cursor.getHeight() * scaledHeight / fbHeight, null);
        }
    }

    public void paintScaledFrameBuffer(Graphics g)
    {
        g.drawImage(memImage, 0, 0, scaledWidth, scaledHeight, null);
    }

    void setAudioUrl(String url)
    {
        audioUrl = url;
    }

    // The recording was sought: the sound goes to the same offset.
    void seekAudio(long ms)
    {
        if (audioUrl != null)
        {
            viewer.audioPlayer.SeekAudioPlayerMSec(ms);
        }
    }

    void enableInput(boolean on)
    {
        inputEnabled = on;
    }

    void softCursorFree()
    {
        // A repaint is requested only when a cursor was being shown.
        if (cursorImage != null)
        {
            cursorImage = null;
            repaint();
        }
    }

    // The canvas takes its scaled size; the separate frame fits the scroll pane and the
    // controls, within the screen.
    void resizeDesktopFrame()
    {
        setSize(scaledWidth, scaledHeight);
        repaint();
        // Inside the applet, the container only has to lay out again.
        if (!viewer.inSeparateFrame)
        {
            viewer.validate();
            return;
        }
        // The scroll pane is sized to show the whole scaled desktop plus its borders.
        Insets insets = viewer.desktopScrollPane.getInsets();
        viewer.desktopScrollPane.setSize(scaledWidth + insets.left + insets.right,
            scaledHeight + insets.top + insets.bottom);
        // the frame's flow layout puts the controls above the desktop when the frame is as
        // wide as the widest of them
        insets = viewer.vncFrame.getInsets();
        // w becomes the widest component and h the sum of all their heights plus the frame's
        // insets.
        int w = 0, h = insets.top + insets.bottom;
        for (Component c : viewer.vncFrame.getComponents())
        {
            w = Math.max(w, c.getPreferredSize().width);
            h += c.getPreferredSize().height;
        }
        Dimension screen = getToolkit().getScreenSize();
        // kept as the frame's preferred size, so that a later pack() stacks them too
        viewer.vncFrame.setPreferredSize(new Dimension(Math.min(w + insets.left + insets.right, screen.width),
            Math.min(h, screen.height)));
        viewer.vncFrame.pack();
        viewer.desktopScrollPane.doLayout();
    }

    //
    // The recording's server messages, until its end
    //
    public void processNormalProtocol() throws Exception
    {
        // The start request is in seconds; the recording and the audio both start from it in
        // milliseconds, so 90 s becomes 90000.
        long startMs = viewer.preStartSeekRequest * 1000L;
        rfb.seekOffsetInMSecs(startMs);
        if (audioUrl != null)
        {
            viewer.audioPlayer.playFromOffsetInMsec(audioUrl, startMs);
        }
        viewer.seekSlider();
        viewer.resizeApplet(viewer.viewerPopupWidth, viewer.viewerPopupHeight);
        // Nothing in the loop leaves it; playback ends only when a read or a handler throws.
        while (true)
        {
            int msgType = rfb.readServerMessageType();
            // After a rewind the compressed streams start again from their beginning, so the
            // decoders' old state must be dropped before this message is decoded.
            if (rfb.rewound)
            {
                rfb.rewound = false;
                resetDecoders();
            }
            switch (msgType)
            {
            case RfbProto.FramebufferUpdate:
                readFramebufferUpdate();
                break;
            case RfbProto.SetColourMapEntries:
                // After one padding byte come the first index and the count. Each entry has three
                // 16-bit components, and only their high 8 bits are kept. Indexes wrap into the
                // 256 slots, so first 250 with count 10 also writes slots 0 to 3.
                is.skipBytes(1);
                int first = is.readUnsignedShort();
                int n = is.readUnsignedShort();
                for (int i = first; i < first + n; i++)
                {
                    int r = is.readUnsignedShort() >> 8, g = is.readUnsignedShort() >> 8, b = is.readUnsignedShort() >> 8;
                    colors[i & 0xff] = (r << 16) | (g << 8) | b;
                }
                break;
            case RfbProto.Bell:
                Toolkit.getDefaultToolkit().beep();
                break;
            case RfbProto.ServerCutText:
                // Three padding bytes come before the text.
                is.skipBytes(3);
                viewer.clipboard.setCutText(rfb.readString());
                break;
            default:
                // The message's length is unknown, so nothing after it could be read.
                throw new Exception("Unknown RFB message type " + msgType);
            }
            viewer.checkRecordingStatus();
        }
    }

    // After a rewind every zlib stream starts afresh.
    void resetDecoders()
    {
        zlibInflater.reset();
        zrleInflater.reset();
        // Tight inflaters are created again on first use, which gives them fresh state.
        Arrays.fill(tightInflaters, null);
    }

    void readFramebufferUpdate() throws Exception
    {
        // One padding byte, then the rectangle count.
        is.skipBytes(1);
        int nRects = is.readUnsignedShort();
        // Starts an empty box: the first dirty call sets both corners, and a box never widened
        // fails the test below and causes no repaint.
        dirtyX1 = dirtyY1 = Integer.MAX_VALUE;
        dirtyX2 = dirtyY2 = 0;
        for (int i = 0; i < nRects; i++)
        {
            int x = is.readUnsignedShort(), y = is.readUnsignedShort();
            int w = is.readUnsignedShort(), h = is.readUnsignedShort();
            int encoding = is.readInt();
            // LastRect ends the update before nRects rectangles have been read.
            if (encoding == RfbProto.EncodingLastRect)
            {
                break;
            }
            if (encoding == RfbProto.EncodingNewFBSize)
            {
                rfb.framebufferWidth = w;
                rfb.framebufferHeight = h;
                updateFramebufferSize();
                resizeDesktopFrame();
                dirty(0, 0, w, h);
                continue;
            }
            switch (encoding)
            {
            case RfbProto.EncodingRaw:
                readRaw(x, y, w, h);
                break;
            case RfbProto.EncodingCopyRect:
                readCopyRect(x, y, w, h);
                break;
            case RfbProto.EncodingRRE:
            case RfbProto.EncodingCoRRE:
                readRRE(x, y, w, h, encoding == RfbProto.EncodingCoRRE);
                break;
            case RfbProto.EncodingHextile:
                readHextile(x, y, w, h);
                break;
            case RfbProto.EncodingZlib:
                readZlib(x, y, w, h);
                break;
            case RfbProto.EncodingTight:
                readTight(x, y, w, h);
                break;
            case RfbProto.EncodingZRLE:
                readZRLE(x, y, w, h);
                break;
            case RfbProto.EncodingXCursor:
            // Cursor shapes and pointer moves use x and y for other data and change only the
            // cursor area, so they skip the dirty marking at the end of the loop.
            case RfbProto.EncodingRichCursor:
                readCursorShape(encoding, x, y, w, h);
                continue;
            case RfbProto.EncodingPointerPos:
                // The old and the new cursor areas are both marked, so the old one is painted over
                // and the new one shown.
                dirtyCursor();
                cursorX = x;
                cursorY = y;
                dirtyCursor();
                continue;
            default:
                throw new Exception("Unknown RFB rectangle encoding " + encoding);
            }
            dirty(x, y, w, h);
        }
        if (dirtyX2 > dirtyX1 && fbWidth > 0)
        {
            // Framebuffer coordinates are scaled to the canvas, plus 2 for rounding: with fbWidth
            // 1000 shown at 500, a box from x 101 to 303 repaints from 50 with width 103.
            repaint(dirtyX1 * scaledWidth / fbWidth, dirtyY1 * scaledHeight / fbHeight,
                (dirtyX2 - dirtyX1) * scaledWidth / fbWidth + 2, (dirtyY2 - dirtyY1) * scaledHeight / fbHeight + 2);
        }
    }

    void dirty(int x, int y, int w, int h)
    {
        // Clamped to the framebuffer, so a cursor area partly off the desktop doesn't widen the
        // box past its edges.
        dirtyX1 = Math.min(dirtyX1, Math.max(0, x));
        dirtyY1 = Math.min(dirtyY1, Math.max(0, y));
        dirtyX2 = Math.max(dirtyX2, Math.min(fbWidth, x + w));
        dirtyY2 = Math.max(dirtyY2, Math.min(fbHeight, y + h));
    }

    void dirtyCursor()
    {
        if (cursorImage != null)
        {
            dirty(cursorX - hotX, cursorY - hotY, cursorImage.getWidth(), cursorImage.getHeight());
        }
    }

    //
    // Pixels in the ServerInit pixel format, as RGB
    //
    int toRgb(int p)
    {
        // A colour-mapped pixel uses its low 8 bits as the index.
        if (!rfb.trueColour)
        {
            return colors[p & 0xff];
        }
        // Each component is scaled from 0..max to 0..255; a 5-bit red (redMax 31) of 16 gives 16 *
        // 255 / 31 = 131.
        return ((((p >> rfb.redShift) & rfb.redMax) * 255 / rfb.redMax) << 16)
            | ((((p >> rfb.greenShift) & rfb.greenMax) * 255 / rfb.greenMax) << 8)
            | (((p >> rfb.blueShift) & rfb.blueMax) * 255 / rfb.blueMax);
    }

    int pixelAt(byte[] b, int off)
    {
        // Assembles the pixel's bytes in the format's byte order; a 1-byte pixel has no order.
        switch (bytesPerPixel)
        {
        case 1:
            return b[off] & 0xff;
        case 2:
            return rfb.bigEndian ? ((b[off] & 0xff) << 8) | (b[off + 1] & 0xff)
                : ((b[off + 1] & 0xff) << 8) | (b[off] & 0xff);
        default:
            return rfb.bigEndian ? (int) RfbProto.readU32(b, off)
                : ((b[off + 3] & 0xff) << 24) | ((b[off + 2] & 0xff) << 16) | ((b[off + 1] & 0xff) << 8) | (b[off] & 0xff);
        }
    }

    byte[] pixelBuf = new byte[4];

    int readPixel() throws IOException
    {
        // Reads one pixel into the shared pixelBuf, so each call overwrites the previous one's
        // bytes.
        is.readFully(pixelBuf, 0, bytesPerPixel);
        return toRgb(pixelAt(pixelBuf, 0));
    }

    // Draws w x h pixels of buf, starting at off, in the pixel format.
    void drawPixels(byte[] buf, int off, int x, int y, int w, int h)
    {
        for (int row = 0; row < h; row++)
        {
            // p is the framebuffer index of the row's first pixel; off moves one wire pixel per
            // column, so buf holds the rows back to back with no padding.
            int p = (y + row) * fbWidth + x;
            for (int col = 0; col < w; col++, off += bytesPerPixel)
            {
                pixels[p + col] = toRgb(pixelAt(buf, off));
            }
        }
    }

    void fillRect(int x, int y, int w, int h, int rgb)
    {
        for (int row = y; row < y + h; row++)
        {
            // Fills one row at a time; the end index is exclusive.
            Arrays.fill(pixels, row * fbWidth + x, row * fbWidth + x + w, rgb);
        }
    }

    //
    // Encodings
    //
    void readRaw(int x, int y, int w, int h) throws IOException
    {
        // Raw data is w*h pixels in row order, in the pixel format.
        byte[] buf = new byte[w * h * bytesPerPixel];
        is.readFully(buf);
        drawPixels(buf, 0, x, y, w, h);
    }

    void readCopyRect(int x, int y, int w, int h) throws IOException
    {
        // The source corner follows the header. Copying through a temporary array keeps
        // overlapping areas correct, for example when the content moves down by one row.
        int srcX = is.readUnsignedShort(), srcY = is.readUnsignedShort();
        int[] copy = new int[w * h];
        for (int row = 0; row < h; row++)
        {
            System.arraycopy(pixels, (srcY + row) * fbWidth + srcX, copy, row * w, w);
        }
        for (int row = 0; row < h; row++)
        {
            System.arraycopy(copy, row * w, pixels, (y + row) * fbWidth + x, w);
        }
    }

    void readRRE(int x, int y, int w, int h, boolean compact) throws IOException
    {
        // RRE sends the subrectangle count, then a background pixel that fills the whole
        // rectangle.
        int nSubrects = is.readInt();
        fillRect(x, y, w, h, readPixel());
        for (int i = 0; i < nSubrects; i++)
        {
            int color = readPixel();
            if (compact)
            {
                // CoRRE sends each subrectangle's position and size as single bytes, RRE as 16-bit
                // values, both relative to the rectangle.
                fillRect(x + is.readUnsignedByte(), y + is.readUnsignedByte(), is.readUnsignedByte(), is.readUnsignedByte(), color);
            }
            else
            {
                fillRect(x + is.readUnsignedShort(), y + is.readUnsignedShort(), is.readUnsignedShort(), is.readUnsignedShort(), color);
            }
        }
    }

    void readHextile(int x, int y, int w, int h) throws IOException
    {
        // bg and fg carry over from tile to tile, so a tile that doesn't send them reuses the last
        // values.
        int bg = 0, fg = 0;
        for (int ty = y; ty < y + h; ty += 16)
        {
            // Tiles are 16x16 in row order, and the last row and column may be smaller: a width of
            // 40 gives tiles 16, 16 and 8 wide.
            int th = Math.min(16, y + h - ty);
            for (int tx = x; tx < x + w; tx += 16)
            {
                int tw = Math.min(16, x + w - tx);
                int sub = is.readUnsignedByte();
                // Bit 1 means a raw tile, and the other bits are ignored.
                if ((sub & 1) != 0)
                {
                    readRaw(tx, ty, tw, th);
                    continue;
                }
                if ((sub & 2) != 0)
                {
                    bg = readPixel();
                }
                fillRect(tx, ty, tw, th, bg);
                if ((sub & 4) != 0)
                {
                    fg = readPixel();
                }
                // Bit 8 means subrectangles follow; with bit 16, each carries its own colour,
                // otherwise all use fg.
                if ((sub & 8) == 0)
                {
                    continue;
                }
                int nSubrects = is.readUnsignedByte();
                for (int i = 0; i < nSubrects; i++)
                {
                    int color = ((sub & 16) != 0) ? readPixel() : fg;
                    int xy = is.readUnsignedByte(), wh = is.readUnsignedByte();
                    // Position and size are packed in nibbles, with sizes stored minus one: xy
                    // 0x3A with wh 0x10 fills a 2x1 block at (3, 10) in the tile.
                    fillRect(tx + (xy >> 4), ty + (xy & 15), (wh >> 4) + 1, (wh & 15) + 1, color);
                }
            }
        }
    }

    void readZlib(int x, int y, int w, int h) throws IOException
    {
        // A 32-bit length, then that many bytes of the continuous zlib stream.
        byte[] data = new byte[is.readInt()];
        is.readFully(data);
        zlibInflater.setInput(data);
        byte[] buf = new byte[w * h * bytesPerPixel];
        // Exactly w*h raw pixels must come out of the stream.
        inflate(zlibInflater, buf, buf.length);
        drawPixels(buf, 0, x, y, w, h);
    }

    static void inflate(Inflater inflater, byte[] out, int len) throws IOException
    {
        try
        {
            // Loops because one inflate call may return fewer bytes than asked.
            for (int n = 0; n < len; )
            {
                int k = inflater.inflate(out, n, len - n);
                // No output while the input is used up or the stream has finished means the data
                // can't supply len bytes.
                if (k == 0 && (inflater.needsInput() || inflater.finished()))
                {
                    throw new IOException("Zlib data ended early");
                }
                n += k;
            }
        }
        catch (DataFormatException e)
        {
            throw new IOException("Zlib data: " + e.getMessage());
        }
    }

    //
    // Tight
    //
    int tightPixelSize()
    {
        // The 3-byte TPIXEL, in R, G, B order, is used only for 32-bit true colour of depth 24
        // with 8 bits per component.
        return (rfb.trueColour && rfb.bitsPerPixel == 32 && rfb.depth == 24 && rfb.redMax == 255
            && rfb.greenMax == 255 && rfb.blueMax == 255) ? 3 : bytesPerPixel;
    }

    int tightPixelAt(byte[] b, int off, int tpSize)
    {
        if (tpSize == 3)
        {
            return ((b[off] & 0xff) << 16) | ((b[off + 1] & 0xff) << 8) | (b[off + 2] & 0xff);
        }
        return toRgb(pixelAt(b, off));
    }

    int readCompactLen() throws IOException
    {
        // Up to three bytes, 7 bits each with the low bits first, where a set high bit means
        // another byte follows; the third byte counts all 8 bits. Bytes 0x90 0x01 give 0x10 + (1
        // << 7) = 144.
        int len = 0;
        for (int shift = 0; shift < 21; shift += 7)
        {
            int b = is.readUnsignedByte();
            len |= (shift == 14 ? b : b & 0x7f) << shift;
            if (shift == 14 || (b & 0x80) == 0)
            {
                break;
            }
        }
        return len;
    }

    void readTight(int x, int y, int w, int h) throws Exception
    {
        // The low four bits ask for streams 0 to 3 to be reset; clearing a slot makes the next use
        // create a fresh inflater.
        int comp = is.readUnsignedByte();
        for (int i = 0; i < 4; i++)
        {
            if ((comp & (1 << i)) != 0)
            {
                tightInflaters[i] = null;
            }
        }
        // The high four bits: 8 is a solid fill and 9 is JPEG. Values 0 to 7 mean basic
        // compression, with the stream id in bits 0-1, and bit 2 saying a filter id follows.
        comp >>= 4;
        int tpSize = tightPixelSize();
        if (comp == 8)
        {
            byte[] b = new byte[tpSize];
            is.readFully(b);
            fillRect(x, y, w, h, tightPixelAt(b, 0, tpSize));
            return;
        }
        if (comp == 9)
        {
            byte[] jpeg = new byte[readCompactLen()];
            is.readFully(jpeg);
            // ImageIO decodes the JPEG, and its w x h pixels are copied into the framebuffer rows
            // with stride fbWidth.
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(jpeg));
            img.getRGB(0, 0, w, h, pixels, y * fbWidth + x, fbWidth);
            return;
        }
        if (comp > 9)
        {
            throw new Exception("Incorrect tight subencoding: " + comp);
        }
        // Filter 0 copies pixels, 1 uses a palette and 2 the gradient; without bit 2 the filter is
        // 0.
        int filter = ((comp & 4) != 0) ? is.readUnsignedByte() : 0;
        int[] palette = null;
        int rowSize = w * tpSize;
        if (filter == 1)
        {
            // The palette size is sent minus one. Two colours use one bit per pixel with rows
            // padded to a byte, so a width of 10 needs 2 bytes a row; more colours use one byte
            // per pixel.
            palette = new int[is.readUnsignedByte() + 1];
            byte[] b = new byte[palette.length * tpSize];
            is.readFully(b);
            for (int i = 0; i < palette.length; i++)
            {
                palette[i] = tightPixelAt(b, i * tpSize, tpSize);
            }
            rowSize = (palette.length == 2) ? (w + 7) / 8 : w;
        }
        else if (filter > 2)
        {
            throw new Exception("Incorrect tight filter id: " + filter);
        }
        byte[] buf = new byte[rowSize * h];
        // Data shorter than 12 bytes is sent uncompressed, with no length before it.
        if (buf.length < 12)
        {
            is.readFully(buf);
        }
        else
        {
            byte[] data = new byte[readCompactLen()];
            is.readFully(data);
            // The stream id picks the inflater, which keeps its state for later rectangles that
            // use the same stream.
            int stream = comp & 3;
            if (tightInflaters[stream] == null)
            {
                tightInflaters[stream] = new Inflater();
            }
            tightInflaters[stream].setInput(data);
            inflate(tightInflaters[stream], buf, buf.length);
        }
        for (int row = 0; row < h; row++)
        {
            int p = (y + row) * fbWidth + x;
            for (int col = 0; col < w; col++)
            {
                // Gradient data is left to drawGradient below, since each of its pixels depends on
                // its neighbours.
                if (palette == null)
                {
                    if (filter == 0)
                    {
                        pixels[p + col] = tightPixelAt(buf, (row * w + col) * tpSize, tpSize);
                    }
                }
                else if (palette.length == 2)
                {
                    // Bits are read from the high end: column 9 is bit 6 of the row's second byte.
                    pixels[p + col] = palette[(buf[row * rowSize + col / 8] >> (7 - col % 8)) & 1];
                }
                else
                {
                    // The modulo wraps any byte index past the palette's end.
                    pixels[p + col] = palette[(buf[row * w + col] & 0xff) % palette.length];
                }
            }
        }
        if (filter == 2)
        {
            drawGradient(buf, x, y, w, h, tpSize);
        }
    }

    // Each colour component was sent as its difference from the prediction
    // left + above - above-left.
    void drawGradient(byte[] buf, int x, int y, int w, int h, int tpSize)
    {
        // Components are taken from the pixel with the format's shifts and maxima, or as whole R,
        // G, B bytes for 3-byte pixels.
        int[] max = (tpSize == 3) ? new int[] { 255, 255, 255 } : new int[] { rfb.redMax, rfb.greenMax, rfb.blueMax };
        int[] shift = { rfb.redShift, rfb.greenShift, rfb.blueShift };
        // Each row holds three components per column after a leading zero column. So the left and
        // above-left neighbours of the first column, and the whole row above the first row, count
        // as zero.
        int[] prevRow = new int[(w + 1) * 3];
        int[] thisRow = new int[(w + 1) * 3];
        for (int row = 0; row < h; row++)
        {
            for (int col = 0; col < w; col++)
            {
                int off = (row * w + col) * tpSize;
                int p = (tpSize == 3) ? 0 : pixelAt(buf, off);
                int rgb = 0;
                for (int c = 0; c < 3; c++)
                {
                    int diff = (tpSize == 3) ? buf[off + c] & 0xff : (p >> shift[c]) & max[c];
                    int est = thisRow[col * 3 + c] + prevRow[(col + 1) * 3 + c] - prevRow[col * 3 + c];
                    // The prediction is clamped to the component's range, and the sum is wrapped
                    // with max as a mask. With max 255, left 100, above 120 and above-left 90 give
                    // 130, and a sent 250 yields (250 + 130) & 255 = 124.
                    est = Math.max(0, Math.min(max[c], est));
                    int v = (diff + est) & max[c];
                    thisRow[(col + 1) * 3 + c] = v;
                    // The value is rescaled to 8 bits and shifted in, red first.
                    rgb = (rgb << 8) | (v * 255 / max[c]);
                }
                pixels[(y + row) * fbWidth + x + col] = rgb;
            }
            // Swapped, not cleared: each stale value is overwritten before it is read as a left
            // neighbour, and slot 0 is never written.
            int[] t = prevRow;
            prevRow = thisRow;
            thisRow = t;
        }
    }

    //
    // ZRLE, read from the inflated data through MemInStream
    //
    byte[] zrleBuf = new byte[65536];

    void readZRLE(int x, int y, int w, int h) throws Exception
    {
        // A 32-bit length, then that many bytes of the continuous ZRLE stream.
        byte[] data = new byte[is.readInt()];
        is.readFully(data);
        zrleInflater.setInput(data);
        int n = 0;
        // Inflates all that the rectangle's data yields, doubling zrleBuf whenever it is full; the
        // larger buffer is kept for later rectangles.
        while (true)
        {
            if (n == zrleBuf.length)
            {
                zrleBuf = Arrays.copyOf(zrleBuf, n * 2);
            }
            int k = zrleInflater.inflate(zrleBuf, n, zrleBuf.length - n);
            n += k;
            if (k == 0 && (zrleInflater.needsInput() || zrleInflater.finished()))
            {
                break;
            }
        }
        MemInStream zis = new MemInStream(zrleBuf, 0, n);
        // The CPIXEL layout depends only on the pixel format and must be set before any pixel is
        // read.
        setCPixelFormat();
        int[] palette = new int[128];
        // Tiles are 64x64 in row order, smaller at the right and bottom edges.
        for (int ty = y; ty < y + h; ty += 64)
        {
            int th = Math.min(64, y + h - ty);
            for (int tx = x; tx < x + w; tx += 64)
            {
                int tw = Math.min(64, x + w - tx);
                // In the mode byte, the high bit means run-length and the low 7 bits give the size
                // of the palette that follows, 0 meaning no palette.
                int mode = zis.readU8();
                boolean rle = (mode & 128) != 0;
                int palSize = mode & 127;
                for (int i = 0; i < palSize; i++)
                {
                    palette[i] = readCPixel(zis);
                }
                // A single colour fills the tile with no more data.
                if (palSize == 1)
                {
                    fillRect(tx, ty, tw, th, palette[0]);
                    continue;
                }
                if (!rle)
                {
                    // Packed palette indexes take 1 bit for 2 colours, 2 bits for up to 4, 4 bits
                    // for up to 16 and 8 bits beyond; 5 colours take 4 bits, two pixels a byte.
                    int bits = palSize > 16 ? 8 : palSize > 4 ? 4 : palSize > 2 ? 2 : 1;
                    for (int row = 0; row < th; row++)
                    {
                        int p = (ty + row) * fbWidth + tx;
                        // The bit buffer is reset for each row, so each row starts on a byte
                        // boundary.
                        int b = 0, nbits = 0;
                        for (int col = 0; col < tw; col++)
                        {
                            // Palette size 0 without RLE means raw CPIXELs.
                            if (palSize == 0)
                            {
                                pixels[p + col] = readCPixel(zis);
                                continue;
                            }
                            if (nbits == 0)
                            {
                                b = zis.readU8();
                                nbits = 8;
                            }
                            nbits -= bits;
                            pixels[p + col] = palette[(b >> nbits) & ((1 << bits) - 1)];
                        }
                    }
                    continue;
                }
                // Runs fill the tile in row order and are cut at its end; i / tw and i % tw turn
                // the position into row and column.
                for (int i = 0; i < tw * th; )
                {
                    int color, len = 1;
                    // Plain RLE: each run is a CPIXEL followed by a length.
                    if (palSize == 0)
                    {
                        color = readCPixel(zis);
                        len = readRunLength(zis);
                    }
                    else
                    {
                        int index = zis.readU8();
                        // In palette RLE, the index's high bit marks a run; otherwise it is a
                        // single pixel.
                        if ((index & 128) != 0)
                        {
                            len = readRunLength(zis);
                        }
                        color = palette[index & 127];
                    }
                    for (int end = Math.min(tw * th, i + len); i < end; i++)
                    {
                        pixels[(ty + i / tw) * fbWidth + tx + i % tw] = color;
                    }
                }
            }
        }
    }

    static int readRunLength(InStream zis) throws Exception
    {
        // A run is 1 plus the sum of its bytes and goes on while a byte is 255, so bytes 255, 4
        // give 260.
        int len = 1, b;
        do
        {
            b = zis.readU8();
            len += b;
        }
        while (b == 255);
        return len;
    }

    // A CPIXEL is 3 bytes when a 32-bit true colour pixel's colours fit in its lower or
    // upper three bytes; they stand where they do in a whole pixel.
    int cpixelSize, cpixelOffset;
    /**
     * Holds one CPIXEL at the place pixelAt expects it within a whole pixel.
     */
    byte[] cpixel = new byte[4];

    void setCPixelFormat()
    {
        // Only 32-bit true colour of depth 24 or less can use 3 bytes, and only if the colours fit
        // wholly in the low or the high three bytes.
        boolean compact = rfb.trueColour && rfb.bitsPerPixel == 32 && rfb.depth <= 24;
        boolean fitsLow = (rfb.redMax << rfb.redShift) < (1 << 24) && (rfb.greenMax << rfb.greenShift) < (1 << 24)
            && (rfb.blueMax << rfb.blueShift) < (1 << 24);
        boolean fitsHigh = rfb.redShift > 7 && rfb.greenShift > 7 && rfb.blueShift > 7;
        cpixelSize = (compact && (fitsLow || fitsHigh)) ? 3 : bytesPerPixel;
        // Big-endian pixels put their low bytes at offset 1, and little-endian ones put their high
        // bytes there. So with colours in the low three bytes of a little-endian pixel, the CPIXEL
        // fills bytes 0 to 2.
        cpixelOffset = (cpixelSize == 3 && fitsLow == rfb.bigEndian) ? 1 : 0;
    }

    int readCPixel(InStream zis) throws Exception
    {
        zis.readBytes(cpixel, cpixelOffset, cpixelSize);
        return toRgb(pixelAt(cpixel, 0));
    }

    //
    // Cursor shapes, drawn as a soft cursor at the pointer position
    //
    void readCursorShape(int encoding, int hotX, int hotY, int w, int h) throws IOException
    {
        // The old cursor area is marked first, since it must be repainted once the shape changes.
        dirtyCursor();
        // Bitmap and mask rows use one bit per pixel, high bit first, padded to whole bytes.
        int bytesPerRow = (w + 7) / 8;
        // An empty shape gives no image, which hides the soft cursor.
        BufferedImage shape = (w * h > 0) ? new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB) : null;
        int[] colorsOf = new int[w * h];
        if (encoding == RfbProto.EncodingXCursor)
        {
            if (shape != null)
            {
                byte[] rgb = new byte[6];
                is.readFully(rgb);
                // XCursor sends foreground and background as plain 8-bit RGB, then a bitmap whose
                // set bits choose the foreground.
                int fg = ((rgb[0] & 0xff) << 16) | ((rgb[1] & 0xff) << 8) | (rgb[2] & 0xff);
                int bg = ((rgb[3] & 0xff) << 16) | ((rgb[4] & 0xff) << 8) | (rgb[5] & 0xff);
                byte[] bitmap = new byte[bytesPerRow * h];
                is.readFully(bitmap);
                for (int i = 0; i < w * h; i++)
                {
                    colorsOf[i] = ((bitmap[(i / w) * bytesPerRow + (i % w) / 8] >> (7 - i % w % 8)) & 1) != 0 ? fg : bg;
                }
            }
        }
        else
        {
            // RichCursor sends each pixel in the pixel format.
            byte[] buf = new byte[w * h * bytesPerPixel];
            is.readFully(buf);
            for (int i = 0; i < w * h; i++)
            {
                colorsOf[i] = toRgb(pixelAt(buf, i * bytesPerPixel));
            }
        }
        byte[] mask = new byte[bytesPerRow * h];
        is.readFully(mask);
        for (int i = 0; i < w * h; i++)
        {
            // Set mask bits mark pixels that are shown opaque; the rest are left fully
            // transparent.
            boolean shown = ((mask[(i / w) * bytesPerRow + (i % w) / 8] >> (7 - i % w % 8)) & 1) != 0;
            shape.setRGB(i % w, i / w, shown ? 0xff000000 | colorsOf[i] : 0);
        }
        this.hotX = hotX;
        this.hotY = hotY;
        cursorImage = shape;
        dirtyCursor();
    }
}
