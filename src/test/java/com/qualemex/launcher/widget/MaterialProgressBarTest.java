/*
 * Checks that a MaterialProgressBar's background is an Animatable spinner that runs only while the
 * bar is visible. It also checks that the spinner draws one centred arc in one of seven colours,
 * and that the arc's start angle moves as the main looper advances. drawOnce renders into a fresh
 * canvas and reads back the single arc that the canvas shadow recorded.
 */
package com.qualemex.launcher.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MaterialProgressBarTest {
	/**
	 * Colours the test accepts for the paint of a drawn arc.
	 */
	private static final List<Integer> COLORS =
			Arrays.asList(0xfff44336, 0xff9c27b0, 0xff3f51b5, 0xff03a9f4, 0xff009688, 0xff8bc34a, 0xffff9800);

	/**
	 * A fresh canvas per call keeps the shadow's history to this one draw, so exactly one arc and
	 * no path must be recorded.
	 */
	private static ShadowCanvas.ArcPaintHistoryEvent drawOnce(Drawable spinner) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888));
		spinner.draw(canvas);
		ShadowCanvas drawn = shadowOf(canvas);
		assertEquals(1, drawn.getArcPaintHistoryCount());
		assertEquals(0, drawn.getPathPaintHistoryCount());
		return drawn.getDrawnArc(0);
	}

	@Test
	public void spinnerAnimatesWhileVisibleAndDrawsAnArcInItsColours() {
		MaterialProgressBar bar = new MaterialProgressBar(RuntimeEnvironment.getApplication());
		Drawable spinner = bar.getBackground();
		Animatable animation = (Animatable) spinner;
		assertTrue(animation.isRunning());
		bar.setVisibility(View.GONE);
		assertFalse(animation.isRunning());
		bar.setVisibility(View.VISIBLE);
		assertTrue(animation.isRunning());

		spinner.setBounds(0, 0, 100, 80);
		ShadowCanvas.ArcPaintHistoryEvent first = drawOnce(spinner);
		// Advancing the looper by 500 ms runs the animation, so the second start angle must differ
		// from the first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		ShadowCanvas.ArcPaintHistoryEvent later = drawOnce(spinner);

		assertTrue(new Rect(0, 0, 100, 80).contains(
				(int) later.oval.left, (int) later.oval.top, (int) later.oval.right, (int) later.oval.bottom));
		// With bounds of 100 by 80, a centred arc has a centerX of 50.
		assertEquals(50f, later.oval.centerX(), 0.01f);
		assertNotEquals(first.startAngle, later.startAngle);
		assertTrue(COLORS.contains(first.paint.getColor()));
		assertTrue(COLORS.contains(later.paint.getColor()));
	}
}
