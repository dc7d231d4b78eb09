package com.cydavik.kxusgui.codec;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StreamReaderTest {

  @Test
  public void wrapLinesBreaksAtSpacesPastTheLimitLineByLine() {
    assertEquals("aa bb\ncc dd", StreamReader.wrapLines("aa bb cc dd", 5));
    // Breaks at the first space at or past the limit. "kl mn" (space at 2, limit 3) stays whole.
    assertEquals("abcdefgh\nij\nkl mn", StreamReader.wrapLines("abcdefgh ij\nkl mn", 3));
  }
}
