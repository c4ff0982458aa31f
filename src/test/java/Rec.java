import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes FBS recordings for the tests: blocks of server data, each with its timestamp.
 */
class Rec
{
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    ByteArrayOutputStream block = new ByteArrayOutputStream();
    int ts = 0;

    Rec()
    {
        file.writeBytes("FBS 001.000\n".getBytes());
    }

    // RFB 3.8, no authentication, ServerInit of a w x h desktop, 32 bits a pixel, little endian
    static Rec of(int w, int h)
    {
        return new Rec().str("RFB 003.008\n").u8(1).u8(1).u32(0).serverInit(w, h, 32, 24, 255, 255, 255, 16, 8, 0).at(100);
    }

    Rec serverInit(int w, int h, int bpp, int depth, int rMax, int gMax, int bMax, int rShift, int gShift, int bShift)
    {
        u16(w).u16(h).u8(bpp).u8(depth).u8(0).u8(1).u16(rMax).u16(gMax).u16(bMax);
        return u8(rShift).u8(gShift).u8(bShift).u8(0).u8(0).u8(0).u32(4).str("test");
    }

    // ends the current block and starts one at time t
    Rec at(int t)
    {
        if (block.size() > 0)
        {
            byte[] b = block.toByteArray();
            u32To(file, b.length);
            file.writeBytes(b);
            file.writeBytes(new byte[((b.length + 3) & ~3) - b.length]);
            u32To(file, ts);
            block.reset();
        }
        ts = t;
        return this;
    }

    Rec u8(int v)
    {
        block.write(v);
        return this;
    }

    Rec u16(int v)
    {
        return u8(v >> 8).u8(v);
    }

    Rec u32(int v)
    {
        u32To(block, v);
        return this;
    }

    Rec bytes(byte[] b)
    {
        block.writeBytes(b);
        return this;
    }

    Rec str(String s)
    {
        return bytes(s.getBytes());
    }

    // a 32-bit pixel, little endian
    Rec pixel(int rgb)
    {
        return u8(rgb).u8(rgb >> 8).u8(rgb >> 16).u8(0);
    }

    Rec update(int nRects)
    {
        return u8(0).u8(0).u16(nRects);
    }

    Rec rect(int x, int y, int w, int h, int encoding)
    {
        return u16(x).u16(y).u16(w).u16(h).u32(encoding);
    }

    Rec fill(int x, int y, int w, int h, int rgb)
    {
        rect(x, y, w, h, 0);
        for (int i = 0; i < w * h; i++)
        {
            pixel(rgb);
        }
        return this;
    }

    static void u32To(ByteArrayOutputStream out, int v)
    {
        out.write(v >> 24);
        out.write(v >> 16);
        out.write(v >> 8);
        out.write(v);
    }

    // the whole recording, or only its first bytes (cut short)
    String write(int cutTo) throws IOException
    {
        at(ts);
        File f = File.createTempFile("rec", ".fbs");
        f.deleteOnExit();
        byte[] b = file.toByteArray();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f)))
        {
            out.write(b, 0, cutTo > 0 ? cutTo : b.length);
        }
        return f.toURI().toString();
    }

    String write() throws IOException
    {
        return write(0);
    }

    // OrkMP started by its main, with name/value pairs
    static OrkMP start(String... args)
    {
        OrkMP.main(args);
        return (OrkMP) OrkMP.refApplet;
    }

    // waits until cond holds, at most ms
    static boolean waitFor(long ms, java.util.function.BooleanSupplier cond) throws InterruptedException
    {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end)
        {
            Thread.sleep(20);
        }
        return cond.getAsBoolean();
    }

    static int rgbAt(OrkMP v, int x, int y)
    {
        return v.vc.memImage.getRGB(x, y) & 0xffffff;
    }
}
