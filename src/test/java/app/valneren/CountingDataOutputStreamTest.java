package app.valneren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import org.junit.Test;

public class CountingDataOutputStreamTest {

  @Test
  public void writersUseTheirByteOrderAndMessagesAreCounted() {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    CountingDataOutputStream out = new CountingDataOutputStream(bytes);
    out.writeMessage(o -> {
      o.writeShortBigEndian(0x0102);
      o.writeShortLittleEndian(0x0102);
      o.writeIntBigEndian(0x01020304L);
      o.writeIntLittleEndian(0x01020304L);
      o.writeLongLittleEndian(0x0102L);
    });
    // 0x0102 goes as 1,2 and 2,1; the int as 1,2,3,4 and 4,3,2,1; the long little-endian as 2,1
    // and six zeros.
    assertArrayEquals(new byte[] {1, 2, 2, 1, 1, 2, 3, 4, 4, 3, 2, 1, 2, 1, 0, 0, 0, 0, 0, 0},
        bytes.toByteArray());
    // 2+2+4+4+8 = 20 bytes; takeCount resets, so the next call gives 0.
    assertEquals(20, out.takeCount());
    assertEquals(0, out.takeCount());
  }
}
