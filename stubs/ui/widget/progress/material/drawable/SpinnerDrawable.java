// Stand-in for the outside widget code's spinner drawable (no registry here serves it), written for this app.
package ui.widget.progress.material.drawable;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A spinning arc in the middle of its bounds. Each turn of the cycle the arc grows, then shrinks,
 * and takes the next of its colours.
 */
public class SpinnerDrawable extends Drawable implements Animatable {
	private static final long CYCLE_MILLIS = 1333;
	private static final float STROKE_DP = 3f;
	private static final float MIN_SWEEP = 20f;
	private static final float MAX_SWEEP = 250f;
	private static final float TURN_PER_CYCLE = 216f;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
	private int size;
	private int[] colors = {Color.BLACK};
	private int alpha = 255;
	private boolean arrowEnabled;
	private float progress;
	private int cycle;

	public SpinnerDrawable(Context context, View parent) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(STROKE_DP * context.getResources().getDisplayMetrics().density);
		animator.setDuration(CYCLE_MILLIS);
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.setInterpolator(new LinearInterpolator());
		animator.addUpdateListener(animation -> {
			progress = (float) animation.getAnimatedValue();
			parent.invalidate();
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationRepeat(Animator animation) {
				cycle++;
			}
		});
	}

	/**
	 * Intrinsic width and height in pixels; 0 gives none, so the drawable fills whatever bounds it gets.
	 */
	public void setSize(int size) {
		this.size = size;
	}

	public void setColors(int... colors) {
		this.colors = colors.clone();
	}

	public void setArrowEnabled(boolean arrowEnabled) {
		this.arrowEnabled = arrowEnabled;
	}

	@Override
	public int getIntrinsicWidth() {
		return size > 0 ? size : -1;
	}

	@Override
	public int getIntrinsicHeight() {
		return size > 0 ? size : -1;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		float stroke = paint.getStrokeWidth();
		float radius = Math.min(bounds.width(), bounds.height()) / 2f - stroke;
		if (radius <= 0) {
			return;
		}
		float centerX = bounds.exactCenterX();
		float centerY = bounds.exactCenterY();
		// The head runs ahead in the first half of the cycle, the tail catches up in the second.
		float head = Math.min(progress * 2, 1f);
		float tail = Math.max(progress * 2 - 1, 0f);
		float start = -90f + (cycle + progress) * TURN_PER_CYCLE + (cycle + tail) * MAX_SWEEP;
		float sweep = MIN_SWEEP + (head - tail) * MAX_SWEEP;
		int color = colors[cycle % colors.length];
		paint.setColor(color);
		paint.setAlpha(Color.alpha(color) * alpha / 255);
		canvas.drawArc(new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius),
		               start, sweep, false, paint);
		if (arrowEnabled) {
			drawArrow(canvas, centerX, centerY, radius, stroke, Math.toRadians(start + sweep));
		}
	}

	/**
	 * A filled triangle across the arc's leading end, pointing along the arc.
	 */
	private void drawArrow(Canvas canvas, float centerX, float centerY, float radius, float stroke, double angle) {
		float cos = (float) Math.cos(angle);
		float sin = (float) Math.sin(angle);
		Path arrow = new Path();
		arrow.moveTo(centerX + (radius + stroke * 2) * cos, centerY + (radius + stroke * 2) * sin);
		arrow.lineTo(centerX + (radius - stroke * 2) * cos, centerY + (radius - stroke * 2) * sin);
		arrow.lineTo(centerX + radius * cos - stroke * 3 * sin, centerY + radius * sin + stroke * 3 * cos);
		arrow.close();
		paint.setStyle(Paint.Style.FILL);
		canvas.drawPath(arrow, paint);
		paint.setStyle(Paint.Style.STROKE);
	}

	@Override
	public void start() {
		if (!animator.isStarted()) {
			animator.start();
		}
	}

	@Override
	public void stop() {
		animator.cancel();
	}

	@Override
	public boolean isRunning() {
		return animator.isRunning();
	}

	@Override
	public void setAlpha(int alpha) {
		this.alpha = alpha;
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
