package app.valneren;

import org.junit.Test;

public class NativeLibraryLoaderTest {

  @Test
  public void loadsTheShippedUnixSocketLibrary() throws Exception {
    NativeLibraryLoader.loadLibrary("libunix-java");
    // A second call finds it loaded and returns at once.
    NativeLibraryLoader.loadLibrary("libunix-java");
  }

  @Test(expected = java.io.IOException.class)
  public void aMissingLibraryIsAnIOException() throws Exception {
    NativeLibraryLoader.loadLibrary("no-such-library");
  }
}
