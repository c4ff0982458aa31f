/*
 * Builds small RFB recordings with Rec, plays each through OrkMP with play, and checks the drawn
 * framebuffer pixel by pixel with is, seq and isPat. Expected colours come from the constants A to
 * F or from pat, which computes a colour from each pixel's position, so a misplaced pixel shows up
 * as a wrong colour. The helpers pixels and px write pixel data, z writes deflate output that
 * keeps its stream between calls, and compact writes Tight lengths. The tests that keep streams
 * play twice, the second time after a rewind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.zip.Deflater;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;

import org.junit.After;
import org.junit.Test;

// Small rectangles of each encoding played through OrkMP. Needs a display (CI: Xvfb at DISPLAY=:99).
public class EncodingsTest
{
    /**
     * Six distinct colours, so a pixel drawn from the wrong source cannot pass for the right one.
     */
    static final int A = 0x102030, B = 0xa0b0c0, C = 0x00ff80, D = 0xff0040, E = 0x4080ff, F = 0xffff00;
    /**
     * Set by the first pass of play and reused on a rewind; close releases it after each test.
     */
    OrkMP v;

    @After
    public void close()
    {
        // A test that fails before its first play leaves v null.
        if (v != null)
        {
            v.rfb.close();
            v.vncFrame.dispose();
        }
    }

    // Plays r (it ends 500 ms later), or with r null stops (a rewind) and plays again on a blanked
    // desktop, until the last drawn pixel shows.
    void play(Rec r, int x, int y, int rgb) throws Exception
    {
        if (r != null)
        {
            // The recording gets a last, empty update at 600 ms, and write gives the URL that is
            // passed as FBSURL.
            v = Rec.start("HOST", "localhost", "FBSURL", r.at(600).update(0).write());
        }
        else
        {
            v.stop();
            Thread.sleep(200);
            // Blanking the pixels means the checks after a rewind see only what the second pass
            // draws, not what the first pass left.
            Arrays.fill(v.vc.pixels, 0);
            v.play();
        }
        // The player, its image and the desktop size are checked before rgbAt, so the wait keeps
        // polling until the desktop is big enough instead of reading outside it.
        assertTrue("pixel " + x + "," + y, Rec.waitFor(5000, () -> v.vc != null && v.vc.memImage != null
            && x < v.vc.fbWidth && y < v.vc.fbHeight && Rec.rgbAt(v, x, y) == rgb));
    }

    // within 8 in each component
    static boolean near(int a, int b)
    {
        // For example, E 0x4080ff against 0x4588f8 differs by 5, 8 and 7, so it passes; this
        // leaves room for JPEG's loss.
        return Math.abs((a >> 16 & 255) - (b >> 16 & 255)) <= 8 && Math.abs((a >> 8 & 255) - (b >> 8 & 255)) <= 8
            && Math.abs((a & 255) - (b & 255)) <= 8;
    }

    void is(int x, int y, int rgb)
    {
        // Hex strings make a failed check print both colours in a readable form.
        assertEquals("pixel " + x + "," + y, Integer.toHexString(rgb), Integer.toHexString(Rec.rgbAt(v, x, y)));
    }

    // from (x0, y0) in rows of w, the colours that the digits of s index
    void seq(int x0, int y0, int w, String s, int... colours)
    {
        for (int i = 0; i < s.length(); i++)
        {
            // Each digit picks a colour by index; with w 4, the sixth digit (i 5) is checked at
            // (x0 + 1, y0 + 1).
            is(x0 + i % w, y0 + i / w, colours[s.charAt(i) - '0']);
        }
    }

    static int pat(int x, int y)
    {
        // Red is x * 6, green is y * 8, and blue is 0xf0 or 0x10 by the parity of x + y, so
        // neighbours always differ; pat(7, 3) is 0x2a1810. Each component stays below 256 for x up
        // to 42 and y up to 31, which every call here keeps.
        return x * 6 << 16 | y * 8 << 8 | ((x + y) % 2 == 1 ? 0xf0 : 0x10);
    }

    void isPat(int x0, int y0, int w, int h)
    {
        for (int i = 0; i < w * h; i++)
        {
            is(x0 + i % w, y0 + i / w, pat(x0 + i % w, y0 + i / w));
        }
    }

    // pat over w x h from (x0, y0): Tight's 3-byte pixels or 4-byte ones
    static byte[] pixels(int x0, int y0, int w, int h, boolean tight)
    {
        Rec p = new Rec();
        for (int i = 0; i < w * h; i++)
        {
            int c = pat(x0 + i % w, y0 + i / w);
            p = tight ? px(p, true, c) : p.pixel(c);
        }
        return p.block.toByteArray();
    }

    // 3-byte pixels: Tight's red, green, blue, or ZRLE's low three bytes of a little-endian pixel
    static Rec px(Rec r, boolean tight, int... rgb)
    {
        for (int c : rgb)
        {
            // E is 40 80 ff in Tight order and ff 80 40 for ZRLE.
            r = tight ? r.u8(c >> 16).u8(c >> 8).u8(c) : r.u8(c).u8(c >> 8).u8(c >> 16);
        }
        return r;
    }

    static byte[] z(Deflater d, byte[] in)
    {
        // SYNC_FLUSH ends each call on a byte boundary but keeps the dictionary, so later blocks
        // from the same Deflater continue one stream; the buffer of in.length + 64 is filled by a
        // single deflate call.
        d.setInput(in);
        byte[] out = new byte[in.length + 64];
        return Arrays.copyOf(out, d.deflate(out, 0, out.length, Deflater.SYNC_FLUSH));
    }

    // Tight: the length in compact form, then the data
    static Rec compact(Rec r, byte[] b)
    {
        // Seven bits per byte, low bits first, with the top bit set when another byte follows: 200
        // becomes 0xc8 then 0x01. Two bytes hold lengths below 16384.
        return (b.length < 128 ? r.u8(b.length) : r.u8(b.length & 127 | 128).u8(b.length >> 7)).bytes(b);
    }

    @Test
    public void rawCopyRectRreCorreHextile() throws Exception
    {
        // A raw 2 x 2 of A, B, C, D, then a copy of it to (2, 0); u32(0) writes the source 0, 0 as
        // two zero 16-bit values. The top rows therefore read A B A B over C D C D.
        Rec r = Rec.of(40, 32).update(5).rect(0, 0, 2, 2, 0).pixel(A).pixel(B).pixel(C).pixel(D).rect(2, 0, 2, 2, 1).u32(0);
        // Two subrects on background C, with 16-bit positions: E at 1, 2, size 3 x 2, and F at 0,
        // 0, size 1 x 1. The next line repeats them with 8-bit positions.
        r.rect(4, 0, 8, 8, 2).u32(2).pixel(C).pixel(E).u16(1).u16(2).u16(3).u16(2).pixel(F).u32(0).u16(1).u16(1);
        r.rect(12, 0, 8, 8, 4).u32(2).pixel(C).pixel(E).u8(1).u8(2).u8(3).u8(2).pixel(F).u16(0).u8(1).u8(1);
        // raw tile; background, foreground and two subrects; a coloured subrect on the same background
        r.rect(0, 16, 40, 16, 5).u8(1).bytes(pixels(0, 16, 16, 16, false));
        // A subrect is a position byte and a size byte, each in nibbles, with the size nibbles one
        // less than the size. So 0x12, 0x31 is 4 x 2 at 1, 2, and 0xf0, 0x0f is a 1 x 16 column at
        // x 15.
        r.u8(2 | 4 | 8).pixel(C).pixel(E).u8(2).u8(0x12).u8(0x31).u8(0xf0).u8(0x0f);
        // Without a background flag, the third tile (only 8 wide) keeps C from the tile before;
        // its one subrect carries its own colour, F.
        play(r.u8(8 | 16).u8(1).pixel(F).u8(0).u8(0), 32, 16, F);
        seq(0, 0, 4, "01012323", A, B, C, D);
        for (int x : new int[] { 4, 12 })
        {
            // RRE and CoRRE draw the same image, so one expectation serves both.
            seq(x, 0, 8, "20000000" + "00000000" + "01110000" + "01110000" + "00000000", C, E, F);
            is(x + 7, 7, C);
        }
        isPat(0, 16, 16, 16);
        seq(16, 16, 16, "0000000000000001" + "0000000000000001" + "0111100000000001" + "0111100000000001", C, E);
        is(16, 20, C); is(31, 31, E); is(30, 31, C); is(32, 16, F); is(33, 16, C); is(39, 31, C);
    }

    @Test
    public void zlibAndZrleKeepTheirStreamsUntilARewind() throws Exception
    {
        // One Deflater per stream, carried across rectangles just as the decoder must carry its
        // inflaters.
        Deflater zl = new Deflater(), zr = new Deflater();
        Rec r = Rec.of(20, 16).update(7);
        // plain RLE of 300 and 20; solid; packed palette of 3 (2 bits, rows of 2 bytes); palette RLE; raw
        Rec[] t = { px(px(new Rec().u8(128), false, A).u8(255).u8(44), false, E).u8(19), px(new Rec().u8(1), false, B),
            px(new Rec().u8(3), false, C, D, E).u8(0x19).u8(0).u8(0xaa).u8(0x40).u8(0x40).u8(0x80),
            px(new Rec().u8(130), false, C, D).u8(128).u8(3).u8(1).u8(0).u8(129).u8(9),
            px(new Rec().u8(0), false, pat(13, 4), pat(14, 4), pat(13, 5), pat(14, 5)) };
        // Plain RLE gives 1 + 255 + 44 = 300 pixels of A, which is 15 full rows of 20, then 19 + 1
        // = 20 pixels of E for the last row. The packed row 0x19, 0x00 reads as indexes 0 1 2 1 0.
        // In palette RLE, 128 then 3 gives 4 pixels of C, and 129 then 9 gives 10 pixels of D.
        int[][] at = { { 0, 0, 20, 16 }, { 0, 4, 4, 4 }, { 4, 4, 5, 3 }, { 9, 4, 4, 4 }, { 13, 4, 2, 2 } };
        for (int i = 0; i < 5; i++)
        {
            byte[] b = z(zr, t[i].block.toByteArray());
            // Each ZRLE rectangle is its compressed length as u32, then the bytes.
            r.rect(at[i][0], at[i][1], at[i][2], at[i][3], 16).u32(b.length).bytes(b);
        }
        // two rectangles on one zlib stream
        for (int x = 0; x < 8; x += 4)
        {
            byte[] b = z(zl, pixels(x, 0, 4, 4, false));
            r.rect(x, 0, 4, 4, 6).u32(b.length).bytes(b);
        }
        // A null pass replays the same bytes from the start after a stop. Since each stream's
        // later blocks continue its first, the checks pass again only if the decoder starts new
        // inflate streams at the rewind.
        for (Rec again : new Rec[] { r, null })
        {
            // The second zlib rectangle ends at 7, 3, the last pixel drawn.
            play(again, 7, 3, pat(7, 3));
            isPat(0, 0, 8, 4);
            is(19, 14, A); is(0, 15, E); is(19, 15, E);
            seq(0, 4, 4, "0000000000000000", B);
            seq(4, 4, 5, "012102222110002", C, D, E);
            seq(9, 4, 4, "0000101111111111", C, D);
            isPat(13, 4, 2, 2);
        }
    }

    @Test
    public void tightFiltersStreamsAndJpeg() throws Exception
    {
        Deflater[] s = { new Deflater(), new Deflater(), new Deflater(), new Deflater() };
        Rec r = Rec.of(32, 16).update(9);
        px(r.rect(0, 0, 4, 4, 7).u8(0x80), true, A);
        // copy filter on stream 1: named, then implied, then after a reset of stream 1
        compact(r.rect(4, 0, 4, 4, 7).u8(0x50).u8(0), z(s[1], pixels(4, 0, 4, 4, true)));
        compact(r.rect(8, 0, 4, 4, 7).u8(0x10), z(s[1], pixels(8, 0, 4, 4, true)));
        s[1] = new Deflater();
        compact(r.rect(12, 0, 4, 4, 7).u8(0x12), z(s[1], pixels(12, 0, 4, 4, true)));
        // under 12 bytes, not compressed: 6 bytes of copy, then 2 rows of 2 bytes of a 1-bit palette
        r.rect(0, 4, 2, 1, 7).u8(0).bytes(pixels(0, 4, 2, 1, true));
        // 0x60 is stream 2 with a filter. Filter 1 is a palette, and size byte 1 means two
        // colours. At one bit per pixel, the 10-wide rows take 2 bytes each: 0xa0 0x40 reads
        // 1010000001.
        px(r.rect(2, 4, 10, 2, 7).u8(0x60).u8(1).u8(1), true, B, C).u8(0xa0).u8(0x40).u8(0xff).u8(0xc0);
        // Three colours take one byte per index, which makes 16 bytes: enough to be compressed on
        // stream 3 with a compact length.
        px(r.rect(0, 6, 4, 4, 7).u8(0x70).u8(1).u8(2), true, B, C, D);
        compact(r, z(s[3], new byte[] { 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0 }));
        BufferedImage img = new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 128; i++)
        {
            img.setRGB(i % 16, i / 16, i % 16 < 8 ? E : F);
        }
        ImageWriter w = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam q = w.getDefaultWriteParam();
        q.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        q.setCompressionQuality(1f);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        w.setOutput(ImageIO.createImageOutputStream(jpeg));
        w.write(null, new IIOImage(img, null, null), q);
        w.dispose();
        // 0x90 marks JPEG; the data is given with a compact length.
        compact(r.rect(16, 0, 16, 8, 7).u8(0x90), jpeg.toByteArray());
        // gradient on stream 0: each component less left + above - above-left, clamped
        byte[] p = pixels(4, 6, 4, 4, true), g = new byte[48];
        for (int i = 0; i < 48; i++)
        {
            // A row is 4 pixels of 3 bytes, so the pixel above is 12 bytes back and the one
            // above-left is 15; missing neighbours count as 0. For example, i 15 is x 1, y 1.
            int x = i / 3 % 4, y = i / 12;
            int left = x > 0 ? p[i - 3] & 255 : 0, up = y > 0 ? p[i - 12] & 255 : 0, ul = x * y > 0 ? p[i - 15] & 255 : 0;
            g[i] = (byte) ((p[i] & 255) - Math.max(0, Math.min(255, left + up - ul)));
        }
        compact(r.rect(4, 6, 4, 4, 7).u8(0x40).u8(2), z(s[0], g));
        for (Rec again : new Rec[] { r, null })
        {
            play(again, 7, 9, pat(7, 9));
            seq(0, 0, 4, "0000000000000000", A);
            isPat(4, 0, 12, 4);
            isPat(0, 4, 2, 1);
            seq(2, 4, 10, "10100000011111111111", B, C);
            seq(0, 6, 4, "0120120120120120", B, C, D);
            isPat(4, 6, 4, 4);
            // 18,3 and 29,5 lie inside the E and F halves, clear of where they meet at x 24.
            assertTrue("jpeg", near(Rec.rgbAt(v, 18, 3), E) && near(Rec.rgbAt(v, 29, 5), F));
        }
    }

    void cursorIs(int x, int y, int rgb)
    {
        int argb = v.vc.cursorImage.getRGB(x, y);
        // A negative rgb expects a transparent pixel and compares only its alpha byte; any other
        // value must match as an opaque ARGB colour.
        assertEquals("cursor " + x + "," + y, rgb < 0 ? "0" : Integer.toHexString(rgb | 0xff000000),
            Integer.toHexString(rgb < 0 ? argb >>> 24 : argb));
    }

    @Test
    public void lastRectDesktopSizeCursorAndPointer() throws Exception
    {
        // The -223 rectangle resizes the desktop to 20 x 12, which the final fill at 19, 11 needs.
        // The count 0xffff leaves the next update open until the -224 rectangle.
        Rec r = Rec.of(16, 16).update(1).rect(0, 0, 20, 12, -223).update(0xffff).fill(0, 0, 2, 2, A);
        // X cursor 3 x 2, hotspot 1,2: primary or secondary by the bitmap, shown by the mask
        px(r.rect(1, 2, 3, 2, -240), true, B, C).u8(0xa0).u8(0x40).u8(0xe0).u8(0x60);
        play(r.rect(7, 5, 0, 0, -232).rect(0, 0, 0, 0, -224).update(1).fill(19, 11, 1, 1, D), 19, 11, D);
        is(1, 1, A);
        cursorIs(0, 0, B); cursorIs(1, 0, C); cursorIs(2, 0, B); cursorIs(0, 1, -1); cursorIs(1, 1, B); cursorIs(2, 1, C);
        assertEquals("1,2 7,5", v.vc.hotX + "," + v.vc.hotY + " " + v.vc.cursorX + "," + v.vc.cursorY);
        v.vc.softCursorFree();
        assertNull(v.vc.cursorImage);
    }

    // bgr233: red max 7 shift 0, green max 7 shift 3, blue max 3 shift 6
    static int rgb233(int p)
    {
        // 0xed gives red 5, green 5 and blue 3, that is 182, 182 and 255, so 0xb6b6ff.
        return (p & 7) * 255 / 7 << 16 | (p >> 3 & 7) * 255 / 7 << 8 | (p >> 6) * 255 / 3;
    }

    @Test
    public void eightBitTrueColour() throws Exception
    {
        // Version, one security type (1), a result of 0, then a server init with 8-bit true colour
        // in the layout rgb233 reads.
        Rec r = new Rec().str("RFB 003.008\n").u8(1).u8(1).u32(0).serverInit(16, 16, 8, 8, 7, 7, 3, 0, 3, 6).at(100);
        // 0x07 is full red with no green or blue, so it shows as 0xff0000.
        r.update(4).rect(0, 0, 2, 1, 0).u8(0x07).u8(0x9a);
        r.rect(0, 2, 16, 8, 5).u8(2 | 8 | 16).u8(0x58).u8(1).u8(0xc1).u8(0x12).u8(0x21);
        // cursor of 2 x 2 in 8-bit pixels, its lower left pixel hidden
        r.rect(0, 1, 2, 2, -239).u8(0x3f).u8(0xc0).u8(0x07).u8(0x38).u8(0xc0).u8(0x40);
        // The fill colour is a single byte here, as pixels are 8 bits.
        play(r.rect(8, 0, 2, 2, 7).u8(0x80).u8(0xed), 9, 1, rgb233(0xed));
        seq(0, 0, 2, "01", 0xff0000, rgb233(0x9a));
        seq(0, 2, 5, "00000" + "00000" + "01110" + "01110", rgb233(0x58), rgb233(0xc1));
        cursorIs(0, 0, rgb233(0x3f)); cursorIs(1, 0, rgb233(0xc0)); cursorIs(0, 1, -1); cursorIs(1, 1, rgb233(0x38));
        assertEquals(1, v.vc.hotY);
    }
}
