/**
 * Base of the streams the ZRLE decoder reads: a buffer b with the read pointer ptr and the
 * end of valid data end. A subclass refills the buffer in overrun, or throws.
 */
abstract public class InStream {

  static LogManager logger = new LogManager(InStream.class);

  protected byte[] b;
  protected int ptr;
  protected int end;

  // Makes sure that at least one item of itemSize bytes can be read, and returns how many
  // of nItems can be read at once.
  protected final int check(int itemSize, int nItems) throws Exception {
    if (ptr + itemSize * nItems > end) {
      if (ptr + itemSize > end) {
        return overrun(itemSize, nItems);
      }
      nItems = (end - ptr) / itemSize;
    }
    return nItems;
  }

  public final int readU8() throws Exception {
    check(1, 1);
    return b[ptr++] & 0xff;
  }

  public final void readBytes(byte[] data, int offset, int length) throws Exception {
    int dataEnd = offset + length;
    while (offset < dataEnd) {
      int n = check(1, dataEnd - offset);
      System.arraycopy(b, ptr, data, offset, n);
      ptr += n;
      offset += n;
    }
  }

  abstract protected int overrun(int itemSize, int nItems) throws Exception;
}
