package com.cydavik.kxusgui.res;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResourceLoaderTest {

  @Test
  public void aPageIsReadInTheCharsetOfItsShortMetaTag() {
    String page = ResourceLoader.getResourceText("ShortCharset.html");
    // The page text is the failure message, so a wrong decoding shows in the report.
    assertTrue(page, page.contains("Größe"));
  }
}
