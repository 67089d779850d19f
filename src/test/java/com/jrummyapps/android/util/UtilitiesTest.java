/*
 * Checks the colour arithmetic in Colors, the preference-driven patterns in DateFormats, the
 * device id, density bucket and tablet check in DeviceUtils under chosen Robolectric qualifiers,
 * and the sizes, alpha and icon bounds of TextDrawable and CircleDrawable.
 */
package com.jrummyapps.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;

import com.jrummyapps.android.app.App;
import com.jrummyapps.android.drawable.CircleDrawable;
import com.jrummyapps.android.drawable.TextDrawable;
import com.jrummyapps.android.prefs.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

  @Before
  public void setUp() {
    App.init(RuntimeEnvironment.getApplication());
  }

  @Test
  public void colors() {
    assertEquals(Color.rgb(127, 0, 127), Colors.calculateOffsetColor(0.5f, Color.RED, Color.BLUE));
    assertEquals(Color.rgb(100, 50, 0), Colors.darker(Color.rgb(200, 100, 0), 0.5f));
    assertEquals(Color.rgb(127, 127, 127), Colors.lighter(Color.BLACK, 0.5f));
    assertTrue(Colors.isDarkColor(Color.BLACK));
    assertTrue(Colors.isLightColor(Color.WHITE));
    assertFalse(Colors.isLightColor(Color.BLUE));
    assertEquals("#12AB34", Colors.toHex(0xFF12AB34));
    // A positive amount shades black toward white and a negative one shades white toward black;
    // half of either lands on 128 per channel.
    assertEquals(Color.rgb(128, 128, 128), Colors.shadeColor(Color.BLACK, 0.5));
    assertEquals(Color.rgb(128, 128, 128), Colors.shadeColor(Color.WHITE, -0.5));
    // 255 × (0.5 + 1/510) is 127.5 + 0.5 = 128 exactly, so the result is 0x80 whether alpha is
    // rounded or truncated; a plain 0.5 would give 127.5.
    assertEquals(0x80FF0000, Colors.adjustAlpha(Color.RED, 0.5f + 1 / 510f));
    // The int overload takes the alpha value itself, not a fraction.
    assertEquals(0x40FF0000, Colors.adjustAlpha(Color.RED, 0x40));
    assertEquals(Color.WHITE, Colors.invert(Color.BLACK));
    // Each colour channel becomes 255 minus itself while alpha stays 0xFF: 0x12 to 0xED, 0x34 to
    // 0xCB, 0x56 to 0xA9.
    assertEquals(0xFFEDCBA9, Colors.invert(0xFF123456));
    assertEquals(240f, Colors.getHue(Color.BLUE), 0.01f);
  }

  @Test
  public void dateFormatsFollowPreferences() {
    Date date = new Date(0);
    // With nothing saved, the date formatter uses the locale's best pattern for the default
    // format.
    assertEquals(DateFormats.getBestDateTimePattern(DateFormats.DEFAULT_DATE_FORMAT),
        DateFormats.getDateFormatter().toPattern());
    Prefs.getInstance().save(DateFormats.PREF_DATE_FORMAT, "yyyy");
    Prefs.getInstance().save(DateFormats.PREF_TIME_FORMAT, "HH");
    assertEquals("yyyy", DateFormats.getDateFormatter().toPattern());
    assertEquals("HH", DateFormats.getTimeFormatter().toPattern());
    // The date-time pattern is the date pattern, a space, then the time pattern.
    assertEquals("yyyy HH", DateFormats.getDateTimeFormatter().toPattern());
    assertEquals(DateFormats.getDateTimeFormatter().format(date),
        DateFormats.getDateFormatter().format(date) + ' ' + DateFormats.getTimeFormatter().format(date));
  }

  @Test
  @Config(qualifiers = "xxhdpi")
  public void deviceIdIsStableAndDensityBucketIsTheDevices() {
    String id = DeviceUtils.getDeviceId();
    assertEquals(32, id.length());
    assertEquals(id, DeviceUtils.getDeviceId());
    assertEquals("xxhdpi", DeviceUtils.getDensityBucket());
    assertFalse(DeviceUtils.isTablet());
  }

  @Test
  @Config(qualifiers = "sw600dp-420dpi")
  public void densityBucketFromResourcesForOtherDensities() {
    // A 420dpi screen still maps to the xxhdpi bucket, and sw600dp is enough for isTablet.
    assertEquals("xxhdpi", DeviceUtils.getDensityBucket());
    assertTrue(DeviceUtils.isTablet());
  }

  @Test
  public void drawables() {
    TextDrawable text = new TextDrawable(App.getContext(), "ABC").setBackgroundColor(Color.RED);
    assertTrue(text.getIntrinsicWidth() > 0);
    assertTrue(text.getIntrinsicHeight() > 0);
    assertEquals(PixelFormat.TRANSLUCENT, text.getOpacity());
    // A one-element array lets the anonymous Canvas write back the alpha it sees, since a captured
    // local must be effectively final.
    int[] alpha = new int[1];
    text.setAlpha(0x40);
    // The Canvas records the paint colour's alpha at drawText, showing that setAlpha reaches the
    // text paint.
    text.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
      @Override
      public void drawText(CharSequence s, int start, int end, float x, float y, Paint paint) {
        alpha[0] = Color.alpha(paint.getColor());
      }
    });
    assertEquals(0x40, alpha[0]);

    ColorDrawable icon = new ColorDrawable(Color.WHITE) {
      @Override
      public int getIntrinsicWidth() {
        return 24;
      }

      @Override
      public int getIntrinsicHeight() {
        return 24;
      }
    };
    CircleDrawable circle = new CircleDrawable(icon, Color.BLUE);
    // A 24 px icon gives a 96 px circle, four times its size; with no icon the circle reports 10.
    assertEquals(96, circle.getIntrinsicWidth());
    assertEquals(10, new CircleDrawable(null, Color.BLUE).getIntrinsicHeight());
    circle.setBounds(0, 0, 200, 200);
    // With 200 px bounds the icon is inset on every side by 29 px plus 11 dp in pixels; the last
    // assert keeps that dp part non-zero, so the inset really depends on it.
    int pad = 29 + ResUtils.dpToPx(11f);
    assertEquals(new Rect(pad, pad, 200 - pad, 200 - pad), icon.getBounds());
    assertNotEquals(0, ResUtils.dpToPx(11f));
  }
}
