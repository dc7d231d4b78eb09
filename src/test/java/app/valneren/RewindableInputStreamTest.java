package app.valneren;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import org.junit.Test;

public class RewindableInputStreamTest {

  private static RewindableInputStream stream(int... bytes) {
    byte[] data = new byte[bytes.length];
    for (int i = 0; i < bytes.length; i++) {
      data[i] = (byte) bytes[i];
    }
    return new RewindableInputStream(new ByteArrayInputStream(data));
  }

  @Test
  public void unreadBytesComeBackAheadOfPendingOnesAndLowerTheCount() throws Exception {
    RewindableInputStream in = stream(1, 2, 3, 4, 5);
    in.readFully(new byte[2]);
    // The bytes unread last come back first: 7, then 8 and 9.
    in.unread(new byte[] {8, 9}, 0, 2);
    in.unread(new byte[] {7}, 0, 1);
    // After reading 2 bytes and pushing back 3, takeCount reports 0.
    assertEquals(0, in.takeCount());
    byte[] all = new byte[6];
    in.readFully(all);
    // 7, 8 and 9 come from the pushback, then 3, 4 and 5 from the stream; 1 and 2 were read
    // already.
    assertEquals("[7, 8, 9, 3, 4, 5]", java.util.Arrays.toString(all));
    assertEquals(6, in.takeCount());
    assertEquals(0, in.takeCount());
  }

  @Test
  public void bigEndianReadersAndUtf() throws Exception {
    RewindableInputStream in = stream(0xFF, 0xFE, 0x01, 0x02, 0x03, 0xFF, 0xFF, 0xFF, 0xFF,
        0x00, 0x03, 'a', 0xC3, 0xA9);
    // FF FE as a signed short is -2.
    assertEquals(-2, in.readShort());
    assertEquals(0x010203, in.readUnsignedMedium());
    assertEquals(4294967295L, in.readUnsignedInt());
    // readUTF reads a 2-byte length of 3, then "a" (1 byte) and é (C3 A9); 2+3+4+2+3 = 14 bytes in
    // all.
    assertEquals("a\u00e9", in.readUTF());
    assertEquals(14, in.takeCount());
  }

  @Test(expected = EOFException.class)
  public void readIntPastTheEndFails() throws Exception {
    // An int needs 4 bytes; only 3 are there.
    stream(1, 2, 3).readInt();
  }
}
