package com.fenvanix.vancouvercanada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The scrim layout paints its insetForeground in the four bands of the insets that fitSystemWindows gives it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsFrameLayoutTest {
	@Test
	public void drawsTheScrimInTheInsetsOnceItHasThem() {
		ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(Host.app(),
				Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#80ff0000").build());
		// Until insets arrive the layout skips drawing.
		assertTrue(layout.willNotDraw());

		// Insets 10, 20, 30 and 40 on a 100x200 layout give the bands y < 20, y >= 160, x < 10 and
		// x >= 70.
		assertTrue(layout.fitSystemWindows(new Rect(10, 20, 30, 40)));
		assertFalse(layout.willNotDraw());
		layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		layout.layout(0, 0, 100, 200);
		Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
		layout.draw(new Canvas(bitmap));

		// Top band with its corners, bottom band with its corners, left band, right band. The scrim is
		// half transparent, so a corner that two bands painted would come out more opaque.
		int scrimColor = bitmap.getPixel(50, 10);
		// A delta of 1 allows for rounding of the 0x80 alpha.
		assertEquals(0x80, Color.alpha(scrimColor), 1);
		assertEquals(0xff, Color.red(scrimColor));
		int[][] scrim = {{0, 0}, {50, 19}, {99, 0}, {0, 199}, {50, 160}, {99, 199}, {0, 100}, {9, 100}, {70, 100}, {99, 100}};
		for (int[] p : scrim) {
			assertEquals(scrimColor, bitmap.getPixel(p[0], p[1]));
		}
		// Each point is one pixel inside the content area, next to a band's edge, or at its
		// centre.
		int[][] clear = {{50, 100}, {10, 100}, {69, 100}, {50, 20}, {50, 159}};
		for (int[] p : clear) {
			assertEquals(0, Color.alpha(bitmap.getPixel(p[0], p[1])));
		}
	}
}
