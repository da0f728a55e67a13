/*
 * Checks how ManufactureData.parse reads raw advertising bytes made of length-prefixed structures.
 * A record that parses well yields a product id, an earbuds id and an address. Three malformed
 * records each make parse return null.
 */
package com.talnerex.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ManufactureDataTest {
  /**
   * Takes ints so bytes such as 0xFF can be written without casts. Values above 127 wrap to
   * negative bytes in the cast.
   */
  private static byte[] bytes(int... values) {
    byte[] result = new byte[values.length];
    for (int i = 0; i < values.length; i++) result[i] = (byte) values[i];
    return result;
  }

  @Test
  public void parsesProductEarbudsAndAddress() {
    // flags structure, then manufacturer data split over two structures
    ManufactureData data = ManufactureData.parse(bytes(2, 0x01, 0x06,
        10, 0xFF, 0x18, 0x06, 0x01, 0x12, 0x34, 0x02, 0x00, 0x0A, 0x1B,
        10, 0xFF, 0x18, 0x06, 0x03, 0xAA, 0xBB, 0xCC, 0x01, 0x02, 0xFF, 0));
    assertEquals(0x1234, data.productId);
    assertEquals("a1b", data.earbudsId);
    assertEquals("AA:BB:CC:01:02:FF", data.brEdrAddress);
  }

  @Test
  public void wrongPrefixNoProductOrShortRecordGiveNull() {
    // These three records differ from a good one in turn: a different second prefix byte, a zero
    // product id, and a length byte of 6 with only five bytes after it.
    assertNull(ManufactureData.parse(bytes(6, 0xFF, 0x18, 0x07, 0x01, 0x12, 0x34)));
    assertNull(ManufactureData.parse(bytes(6, 0xFF, 0x18, 0x06, 0x01, 0x00, 0x00)));
    assertNull(ManufactureData.parse(bytes(6, 0xFF, 0x18, 0x06, 0x01, 0x12)));
  }
}
