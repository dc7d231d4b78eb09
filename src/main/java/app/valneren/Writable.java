package app.valneren;

import java.io.IOException;

/**
 * A message that writes itself to a counting stream, as CountingDataOutputStream.writeMessage
 * sends it.
 */
public interface Writable {
  
  /**
   * Writes this message to out; a write failure reaches the caller as an IOException.
   */
  void writeTo(CountingDataOutputStream out) throws IOException;
  
}
