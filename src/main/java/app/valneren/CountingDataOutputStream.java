/*
 * Wraps an output stream so that each byte sent through its write methods is added to a running
 * count, which takeCount reads and resets. The helper methods emit 16-, 32- and 64-bit values in a
 * chosen byte order, and every helper goes through write(int). writeMessage lets a Writable write
 * itself onto this stream and then flushes it.
 */
package app.valneren;

import java.io.DataOutputStream;
import java.io.OutputStream;

public class CountingDataOutputStream extends DataOutputStream {
  
  /**
   * Kept here because the write overrides send bytes straight to this stream rather than through
   * the superclass.
   */
  private OutputStream out;
  
  public CountingDataOutputStream(OutputStream out) {
    super(out);
    this.out = out;
  }
  
  public final OutputStream getOut() {
    return out;
  }
  
  /**
   * Number of bytes written since the last takeCount; it is changed only under this object's lock.
   */
  private int count;
  
  @Override
  public void write(int b) {
    try {
      out.write(b);
      synchronized(this) {
        count++;
      }
    } catch(Throwable e) {
      // Checked IOExceptions from the underlying stream pass through unchanged, even though the
      // override declares none.
      throw rethrow(e);
    }
  }
  
  @Override
  public void write(byte b[], int off, int len) {
    try {
      if (len == 0) {
        return;
      }
      out.write(b, off, len);
      synchronized(this) {
        count += len;
      }
    } catch(Throwable e) {
      throw rethrow(e);
    }
  }
  
  @Override
  public void write(byte b[]) {
    this.write(b, 0, b.length);
  }
  
  public final void writeShortBigEndian(int code) {
    this.write((code >> 8) & 0xFF);
    this.write(code & 0xFF);
  }
  
  public final void writeShortLittleEndian(int code) {
    this.write(code & 0xFF);
    this.write((code >> 8) & 0xFF);
  }

  /**
   * Takes a long so that unsigned 32-bit values fit, and writes only the low four bytes; for
   * example, 0x01020304 is written as 01 02 03 04.
   */
  public final void writeIntBigEndian(long code) {
    this.write((int)((code >> 24) & 0xFFl));
    this.write((int)((code >> 16) & 0xFFl));
    this.write((int)((code >> 8) & 0xFFl));
    this.write((int)(code & 0xFFl));
  }
  
  public final void writeIntLittleEndian(long code) {
    this.write((int)(code & 0xFFl));
    this.write((int)((code >> 8) & 0xFFl));
    this.write((int)((code >> 16) & 0xFFl));
    this.write((int)((code >> 24) & 0xFFl));
  }
  
  public final void writeLongLittleEndian(long code) {
    this.write((int)(code & 0xFFl));
    this.write((int)((code >> 8) & 0xFFl));
    this.write((int)((code >> 16) & 0xFFl));
    this.write((int)((code >> 24) & 0xFFl));
    this.write((int)((code >> 32) & 0xFFl));
    this.write((int)((code >> 40) & 0xFFl));
    this.write((int)((code >> 48) & 0xFFl));
    this.write((int)((code >> 56) & 0xFFl));
  }

  public final void writeMessage(Writable message) {
    try {
      message.writeTo(this);
      this.flush();
    } catch(Throwable e) {
      throw rethrow(e);
    }
  }

  /**
   * Returns the number of bytes written since the previous call and starts the next tally at zero.
   */
  public final synchronized int takeCount() {
    int count = this.count;
    this.count = 0;
    return count;
  }

  // Rethrows any throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
