/*
 * Reads from an underlying stream and lets callers push bytes back with unread. Pushed-back bytes
 * sit in an internal buffer and are served before any new bytes from the wrapped stream. Every
 * read method adds to a byte count, unread subtracts from it, and takeCount returns and resets it.
 * The typed readers decode big-endian values, and readUTF decodes the same two-byte-length string
 * form that DataInputStream.readUTF reads.
 */
package app.valneren;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

/**
 * Input stream that allows bytes to be pushed back and counts the bytes read.
 */
public final class RewindableInputStream extends FilterInputStream {
  
  public RewindableInputStream(InputStream in) {
    super(in);
    // Starts with a 64 KiB pushback buffer; unread grows it when more room is needed.
    bufferSize = 0x10000;
    buffer = new byte[bufferSize];
  }
  
  private int bufferSize = 0;
  /**
   * The pending pushed-back bytes are buffer[bufferPos..bufferLimit), and the buffer is empty when
   * the two positions meet.
   */
  private int bufferLimit = 0;
  private byte[] buffer = null;
  private int bufferPos = 0;
  
  /**
   * Returns one pending pushed-back byte, masked to 0-255, if any is pending; otherwise reads from
   * the wrapped stream.
   */
  private final int readBuffered() throws IOException {
    if ((bufferLimit - bufferPos) <= 0)
      return in.read();
    else
      return buffer[bufferPos++] & 0xFF;
  }
  
  /**
   * Copies no more than the pending pushed-back bytes and never mixes them with fresh input in one
   * call, so a read can return fewer bytes than asked; for example, 3 pending bytes and len 10
   * return 3.
   */
  private final int readInto(byte[] b, int off, int len) throws IOException {
    int diff = bufferLimit - bufferPos;
    if (diff <= 0)
      return in.read(b, off, len);
    
    int count = Math.min(len, diff);
    System.arraycopy(buffer, bufferPos, b, off, count);
    bufferPos += count;
    return count;
  }
  
  /**
   * Places data ahead of any bytes still pending, so the next reads return data first and then the
   * older bytes. The count drops by length but never below zero.
   */
  public final void unread(byte[] data, int offset, int length) {
    if (length == 0)
      return;
    
    synchronized(this) {
      if (count - length > 0)
        count -= length;
      else
        count = 0;
    }
    
    int oldCount = bufferLimit - bufferPos;
    
    if (oldCount > 0) {
      // Example: with 5 bytes pending, a buffer of size 8 and an unread of 6, 11 bytes are needed,
      // so a new 11-byte buffer is made with the old 5 bytes copied to index 6.
      if (oldCount + length > bufferSize) {
        bufferSize = oldCount + length;
        byte[] newBuffer = new byte[bufferSize];
        System.arraycopy(buffer, bufferPos, newBuffer, length, oldCount);
        buffer = newBuffer;
      } else {
        // Shifts the pending bytes right by length to free the front; System.arraycopy handles the
        // overlapping ranges correctly.
        System.arraycopy(buffer, bufferPos, buffer, length, oldCount);
      }
    } else if (length > bufferSize) {
      bufferSize = length;
      buffer = new byte[bufferSize];
    }
    
    bufferPos = 0;
    bufferLimit = oldCount + length;
    System.arraycopy(data, offset, buffer, bufferPos, length);
  }
  
  private int count;

  @Override
  public final int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  @Override
  public final int read(byte[] b, int off, int len) throws IOException {
    int n = readInto(b, off, len);
    synchronized(this) {
      count += n;
    }
    return n;
  }

  @Override
  public final int read() throws IOException {
    int ch = readBuffered();
    synchronized(this) {
      count++;
    }
    return ch;
  }
  
  public final void readFully(byte[] b) throws IOException {
    readFully(b, 0, b.length);
  }

  /**
   * Loops until len bytes arrive, because readInto can return short counts; reaching end of stream
   * first throws EOFException. The count is updated once, after the whole read.
   */
  public final void readFully(byte[] b, int off, int len) throws IOException {
    if (len < 0)
      throw new IndexOutOfBoundsException();
    int n = 0;
    while (n < len) {
      int count = readInto(b, off + n, len - n);
      if (count < 0)
          throw new EOFException();
      n += count;
    }
    synchronized(this) {
      count += n;
    }
  }
  
  public final byte readByte() throws IOException {
    int ch = readBuffered();
    if (ch < 0)
      throw new EOFException();
    synchronized(this) {
      count++;
    }
    return (byte)ch;
  }

  public final int readUnsignedByte() throws IOException {
    int ch = readBuffered();
    if (ch < 0)
      throw new EOFException();
    synchronized(this) {
      count++;
    }
    return ch;
  }

  public final short readShort() throws IOException {
    int ch1 = readBuffered();
    int ch2 = readBuffered();
    // The OR of the two values is negative only if a readBuffered call returned -1 at end of
    // stream.
    if ((ch1 | ch2) < 0)
        throw new EOFException();
    synchronized(this) {
      count += 2;
    }
    // The cast to short sign-extends the result; for example, bytes FF FE give -2.
    return (short)((ch1 << 8) + ch2);
  }

  public final int readUnsignedShort() throws IOException {
    int ch1 = readBuffered();
    int ch2 = readBuffered();
    if ((ch1 | ch2) < 0)
        throw new EOFException();
    synchronized(this) {
      count += 2;
    }
    return (ch1 << 8) + ch2;
  }

  /**
   * Reads three bytes big-endian into the range 0 to 16777215; for example, 01 02 03 gives 66051.
   */
  public final int readUnsignedMedium() throws IOException {
    int ch1 = readBuffered();
    int ch2 = readBuffered();
    int ch3 = readBuffered();
    if ((ch1 | ch2 | ch3) < 0)
        throw new EOFException();
    synchronized(this) {
      count += 3;
    }
    return (ch1 << 16) + (ch2 << 8) + ch3;
  }

  public final int readInt() throws IOException {
    int ch1 = readBuffered();
    int ch2 = readBuffered();
    int ch3 = readBuffered();
    int ch4 = readBuffered();
    if ((ch1 | ch2 | ch3 | ch4) < 0)
        throw new EOFException();
    synchronized(this) {
      count += 4;
    }
    return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + ch4;
  }

  public final long readLong() throws IOException {
    long ch1 = readBuffered();
    long ch2 = readBuffered();
    long ch3 = readBuffered();
    long ch4 = readBuffered();
    long ch5 = readBuffered();
    long ch6 = readBuffered();
    long ch7 = readBuffered();
    long ch8 = readBuffered();
    if ((ch1 | ch2 | ch3 | ch4 | ch5 | ch6 | ch7 | ch8) < 0)
        throw new EOFException();
    synchronized(this) {
      count += 8;
    }
    return (ch1 << 56) + (ch2 << 48) + (ch3 << 40) + (ch4 << 32)
        + (ch5 << 24) + (ch6 << 16) + (ch7 << 8) + ch8;
  }

  /**
   * Each byte is widened to long before shifting, so a high byte of 0x80 or more stays positive;
   * for example, FF FF FF FF gives 4294967295.
   */
  public final long readUnsignedInt() throws IOException {
    long ch1 = readBuffered();
    long ch2 = readBuffered();
    long ch3 = readBuffered();
    long ch4 = readBuffered();
    if ((ch1 | ch2 | ch3 | ch4) < 0)
        throw new EOFException();
    synchronized(this) {
      count += 4;
    }
    return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + ch4;
  }

  public final String readUTF() throws IOException {
    // The two-byte prefix counts bytes, not characters, and all of those bytes are read before
    // decoding starts.
    int utflen = readUnsignedShort();
    StringBuffer str = new StringBuffer(utflen);
    byte bytearr[] = new byte[utflen];
    int c, char2, char3;
    int count = 0;

    readFully(bytearr, 0, utflen);

    while (count < utflen) {
      c = (int) bytearr[count] & 0xff;
      // The high four bits of the lead byte choose the form: 0-7 means one byte, 12-13 two bytes
      // and 14 three bytes, and any other value is rejected. For example, C3 A9 gives (0x03 << 6)
      // | 0x29 = 0xE9.
      switch (c >> 4) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
        /* 0xxxxxxx */
        count++;
        str.append((char) c);
        break;
      case 12:
      case 13:
        /* 110x xxxx 10xx xxxx */
        count += 2;
        // Rejects a multi-byte form that runs past the declared length.
        if (count > utflen)
          throw new UTFDataFormatException();
        char2 = (int) bytearr[count - 1];
        // A continuation byte must have 10 as its top two bits.
        if ((char2 & 0xC0) != 0x80)
          throw new UTFDataFormatException();
        str.append((char) (((c & 0x1F) << 6) | (char2 & 0x3F)));
        break;
      case 14:
        /* 1110 xxxx 10xx xxxx 10xx xxxx */
        count += 3;
        if (count > utflen)
          throw new UTFDataFormatException();
        char2 = (int) bytearr[count - 2];
        char3 = (int) bytearr[count - 1];
        if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
          throw new UTFDataFormatException();
        str.append((char) (((c & 0x0F) << 12) | ((char2 & 0x3F) << 6)
            | ((char3 & 0x3F) << 0)));
        break;
      default:
        /* 10xx xxxx, 1111 xxxx */
        throw new UTFDataFormatException();
      }
    }
    return new String(str);
  }

  /**
   * Returns the bytes consumed since the last call, minus any that were pushed back, and then
   * resets the count to zero.
   */
  public final synchronized int takeCount() {
    int count = this.count;
    this.count = 0;
    return count;
  }

}
