public class MemInStream extends InStream {
  
  static LogManager logger = new LogManager(MemInStream.class);
  
  // Create an input stream for reading data from a memory buffer.
  public MemInStream(final byte[] buffer, int index, int length) {  
    b = buffer;
    ptr = index;
    end = index + length;
  }
  
  public int pos() {
    return ptr;
  }
  
  /**
   * The memory buffer cannot be refilled, so any read past the end throws.
   */
  protected int overrun(int itemSize, int nItems) throws Exception {
    
    throw new Exception("MemInStream overrun: end of stream");
  }

}
