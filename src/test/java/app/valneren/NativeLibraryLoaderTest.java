package app.valneren;

import org.junit.Test;

public class NativeLibraryLoaderTest {

  @Test(expected = java.io.IOException.class)
  public void aMissingLibraryIsAnIOException() throws Exception {
    // A library that can't be found is an IOException.
    NativeLibraryLoader.loadLibrary("no-such-library");
  }
}
