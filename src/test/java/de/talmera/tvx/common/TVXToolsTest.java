/*
 * Pins down the conversion between JSON and intent extras in both directions, plus escapeHtml and
 * createExceptionMessage. applyJsonExtra gets JSON objects whose values are plain values, {type,
 * value/values} descriptors or bare arrays, and the test reads them back with the typed getters.
 * createJsonExtra goes the other way. Together the tests show which values survive, which are
 * dropped without error, and which make the call throw.
 */
package de.talmera.tvx.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

@RunWith(RobolectricTestRunner.class)
public class TVXToolsTest
{
  /**
   * Builds a fresh intent and applies the JSON to it.
   */
  private static Intent apply(String json) throws Exception
  {
    Intent intent = new Intent();
    TVXTools.applyJsonExtra(intent, new JSONObject(json));
    return intent;
  }

  @Test
  public void applyJsonExtraPutsPlainValues() throws Exception
  {
    // 3000000000 is out of int range, so it is put as a long. 7 stays an int and 2.5 a double.
    Intent intent = apply("{\"s\":\"text\",\"b\":true,\"i\":7,\"l\":3000000000,\"d\":2.5}");
    assertEquals("text", intent.getStringExtra("s"));
    assertTrue(intent.getBooleanExtra("b", false));
    assertEquals(7, intent.getIntExtra("i", 0));
    assertEquals(3000000000L, intent.getLongExtra("l", 0));
    assertEquals(2.5, intent.getDoubleExtra("d", 0), 0);
  }

  @Test
  public void applyJsonExtraPutsTypedValues() throws Exception
  {
    // Descriptor values may be strings, for example "7" parsed as a byte. Boolean "TRUE" gives
    // true, but the number 1 gives false. When both value and values are present, value wins. The
    // unknown type "char" puts no extra.
    Intent intent = apply("{\"by\":{\"type\":\"byte\",\"value\":\"7\"},\"sh\":{\"type\":\"short\",\"value\":300},"
        + "\"f\":{\"type\":\"float\",\"value\":1.5},\"u\":{\"type\":\"uri\",\"value\":\"http://host/a\"},"
        + "\"bo\":{\"type\":\"boolean\",\"value\":\"TRUE\"},\"no\":{\"type\":\"boolean\",\"value\":1},"
        + "\"wins\":{\"type\":\"int\",\"value\":1,\"values\":[2,3]},\"other\":{\"type\":\"char\",\"value\":\"c\"}}");
    assertEquals(7, intent.getByteExtra("by", (byte)0));
    assertEquals(300, intent.getShortExtra("sh", (short)0));
    assertEquals(1.5f, intent.getFloatExtra("f", 0), 0);
    assertEquals(Uri.parse("http://host/a"), intent.getParcelableExtra("u"));
    assertTrue(intent.getBooleanExtra("bo", false));
    assertFalse(intent.getBooleanExtra("no", true));
    assertEquals(1, intent.getIntExtra("wins", 0));
    assertFalse(intent.hasExtra("other"));
  }

  @Test
  public void applyJsonExtraPutsTypedArraysAndLists() throws Exception
  {
    // values makes an array extra and a list: type makes an ArrayList. A string list turns 1 into
    // "1", an int array parses "2" as 2, and an empty values array puts nothing.
    Intent intent = apply("{\"ia\":{\"type\":\"int\",\"values\":[1,\"2\"]},\"fa\":{\"type\":\"float\",\"values\":[0.5]},"
        + "\"ua\":{\"type\":\"uri\",\"values\":[\"a:b\"]},\"ls\":{\"type\":\"list:string\",\"values\":[\"x\",1]},"
        + "\"li\":{\"type\":\"list:int\",\"values\":[4,5]},\"lu\":{\"type\":\"list:uri\",\"values\":[\"c:d\"]},"
        + "\"empty\":{\"type\":\"int\",\"values\":[]}}");
    assertArrayEquals(new int[] {1, 2}, intent.getIntArrayExtra("ia"));
    assertArrayEquals(new float[] {0.5f}, intent.getFloatArrayExtra("fa"), 0);
    assertArrayEquals(new Uri[] {Uri.parse("a:b")}, (Uri[])intent.getParcelableArrayExtra("ua"));
    assertEquals(Arrays.asList("x", "1"), intent.getStringArrayListExtra("ls"));
    assertEquals(Arrays.asList(4, 5), intent.getIntegerArrayListExtra("li"));
    ArrayList<Uri> uris = intent.getParcelableArrayListExtra("lu");
    assertEquals(Arrays.asList(Uri.parse("c:d")), uris);
    assertFalse(intent.hasExtra("empty"));
  }

  @Test
  public void applyJsonExtraLetsTheFirstArrayElementPickTheType() throws Exception
  {
    // Without a descriptor, the first element's JSON type chooses the array type and later
    // elements are converted to it. "no" as a boolean becomes false, and 1 after 0.5 becomes 1.0.
    // An array of objects is skipped.
    Intent intent = apply("{\"s\":[\"a\",1],\"i\":[1,\"2\"],\"l\":[3000000000,1],\"d\":[0.5,1],\"b\":[true,\"no\"],\"o\":[{}]}");
    assertArrayEquals(new String[] {"a", "1"}, intent.getStringArrayExtra("s"));
    assertArrayEquals(new int[] {1, 2}, intent.getIntArrayExtra("i"));
    assertArrayEquals(new long[] {3000000000L, 1}, intent.getLongArrayExtra("l"));
    assertArrayEquals(new double[] {0.5, 1}, intent.getDoubleArrayExtra("d"), 0);
    assertArrayEquals(new boolean[] {true, false}, intent.getBooleanArrayExtra("b"));
    assertFalse(intent.hasExtra("o"));
  }

  @Test
  public void applyJsonExtraThrowsOnAValueThatDoesNotFitAndKeepsTheExtrasBefore() throws Exception
  {
    Intent intent = new Intent();
    try
    {
      // Byte 200 is outside -128..127 and throws NumberFormatException. "before" was already put
      // and "after" never is, so the test relies on keys being applied in the order written and on
      // no rollback.
      TVXTools.applyJsonExtra(intent, new JSONObject("{\"before\":\"kept\",\"b\":{\"type\":\"byte\",\"value\":\"200\"},\"after\":1}"));
      fail("byte 200 must not fit");
    }
    catch(NumberFormatException expected)
    {
    }
    assertEquals("kept", intent.getStringExtra("before"));
    assertFalse(intent.hasExtra("b"));
    assertFalse(intent.hasExtra("after"));

    try
    {
      // 2.5 cannot become an element of an int array, which was chosen by the first element 1, so
      // this throws too.
      apply("{\"i\":[1,2.5]}");
      fail("2.5 must not fit an int array");
    }
    catch(NumberFormatException expected)
    {
    }
  }

  @Test
  public void applyJsonExtraIgnoresNulls() throws Exception
  {
    // A null intent or null JSON does nothing. JSON null values, a null type or a null value put
    // no extra, so getExtras stays null.
    TVXTools.applyJsonExtra(null, new JSONObject("{\"a\":1}"));
    Intent intent = new Intent();
    TVXTools.applyJsonExtra(intent, null);
    assertNull(intent.getExtras());
    intent = apply("{\"n\":null,\"t\":{\"type\":null,\"value\":1},\"v\":{\"type\":\"int\",\"value\":null}}");
    assertNull(intent.getExtras());
  }

  @Test
  public void createJsonExtraWritesEachKindOfExtra() throws Exception
  {
    Intent intent = new Intent();
    intent.putExtra("s", "text");
    intent.putExtra("b", true);
    intent.putExtra("by", (byte)7);
    intent.putExtra("sh", (short)8);
    intent.putExtra("i", 9);
    intent.putExtra("l", 10L);
    intent.putExtra("f", 0.5f);
    intent.putExtra("d", 1.5);
    intent.putExtra("sa", new String[] {"x", "y"});
    intent.putExtra("ba", new boolean[] {true});
    intent.putExtra("bya", new byte[] {1});
    intent.putExtra("sha", new short[] {2});
    intent.putExtra("ia", new int[] {3, 4});
    intent.putExtra("la", new long[] {5});
    intent.putExtra("fa", new float[] {0.25f});
    intent.putExtra("da", new double[] {6.5});
    intent.putStringArrayListExtra("list", new ArrayList<String>(Arrays.asList("p", "q")));
    intent.putExtra("u", Uri.parse("http://host/"));
    // A char extra has no JSON form and is left out, so expected has one key fewer than the
    // intent.
    intent.putExtra("c", 'c');

    JSONObject expected = new JSONObject("{\"s\":\"text\",\"b\":true,\"by\":7,\"sh\":8,\"i\":9,\"l\":10,\"f\":0.5,\"d\":1.5,"
        + "\"sa\":[\"x\",\"y\"],\"ba\":[true],\"bya\":[1],\"sha\":[2],\"ia\":[3,4],\"la\":[5],\"fa\":[0.25],\"da\":[6.5],"
        + "\"list\":[\"p\",\"q\"],\"u\":\"http://host/\"}");
    JSONObject json = TVXTools.createJsonExtra(intent);
    assertEquals(expected.length(), json.length());
    for(Iterator<String> keys = expected.keys(); keys.hasNext();)
    {
      String key = keys.next();
      // Comparing as strings lets 0.5f match 0.5 and a byte 7 match an int 7, whatever Java type
      // the JSONObject holds.
      assertEquals(key, expected.get(key).toString(), json.get(key).toString());
    }
    // An intent with no extras, or a null intent, gives null rather than an empty object.
    assertNull(TVXTools.createJsonExtra(new Intent()));
    assertNull(TVXTools.createJsonExtra(null));
  }

  @Test
  public void escapeHtmlEscapesMarkupSpacesAndNonAscii()
  {
    assertEquals("&lt;b&gt;a &amp; b&lt;/b&gt;", TVXTools.escapeHtml("<b>a & b</b>"));
    // Three spaces become two &nbsp; and then one plain space, so a run of spaces keeps its width.
    assertEquals("a&nbsp;&nbsp; b", TVXTools.escapeHtml("a   b"));
    // Non-ASCII and control characters become decimal references: é is 233 and the newline is 10.
    assertEquals("caf&#233;&#10;", TVXTools.escapeHtml("caf\u00e9\n"));
    // A surrogate pair is read as one code point, so U+1F600 gives the single reference 128512,
    // not two.
    assertEquals("&#128512;", TVXTools.escapeHtml("\ud83d\ude00"));
    assertEquals("&#131072;", TVXTools.escapeHtml("\ud840\udc00"));
    assertNull(TVXTools.escapeHtml(null));
  }

  @Test
  public void createExceptionMessageNamesTheClassAndMessage()
  {
    // The simple class name, then ": message" when a message exists. A null exception gives null.
    assertEquals("IllegalStateException: boom", TVXTools.createExceptionMessage(new IllegalStateException("boom")));
    assertEquals("IllegalStateException", TVXTools.createExceptionMessage(new IllegalStateException()));
    assertNull(TVXTools.createExceptionMessage(null));
  }
}
