package com.dalvito.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * The progress indicator shown while the site loads — an orange ring drawn around
 * the app icon.
 *
 * It appears only after a short delay, so fast loads never flash a spinner, and it
 * fades rather than popping in and out.
 */
final class PageLoader extends FrameLayout {

    /** Delay before the loader appears. */
    private static final long SHOW_DELAY_MS = 220L;

    /**
     * The ring animates only while the loader is visible; stop() and detaching halt it.
     */
    private final Ring ring;
    private final Runnable showNow = this::fadeIn;
    /**
     * True from start() until stop(). A delayed fade-in or a finished fade-out checks it, so a
     * start/stop race settles to the last call.
     */
    private boolean wanted = false;

    PageLoader(Context context) {
        super(context);
        setBackgroundColor(Color.argb(150, 255, 255, 255));
        // Not clickable, so the translucent overlay does not claim taps itself.
        setClickable(false);
        setVisibility(GONE);
        setAlpha(0f);

        FrameLayout plate = new FrameLayout(context);
        GradientDrawable card = new GradientDrawable();
        card.setColor(Color.WHITE);
        card.setCornerRadius(dp(26));
        plate.setBackground(card);
        plate.setElevation(dp(10));

        ring = new Ring(context);
        plate.addView(ring, new FrameLayout.LayoutParams(dp(64), dp(64), Gravity.CENTER));

        ImageView mark = new ImageView(context);
        mark.setImageResource(R.mipmap.ic_launcher);
        plate.addView(mark, new FrameLayout.LayoutParams(dp(34), dp(34), Gravity.CENTER));

        addView(plate, new FrameLayout.LayoutParams(dp(92), dp(92), Gravity.CENTER));
    }

    /** Start waiting — the loader appears only if loading outlasts the delay. */
    void start() {
        // Repeated start() calls during one load do not push the delay back.
        if (wanted) return;
        wanted = true;
        removeCallbacks(showNow);
        postDelayed(showNow, SHOW_DELAY_MS);
    }

    /** Stop now; if it never appeared there is nothing to fade. */
    void stop() {
        wanted = false;
        removeCallbacks(showNow);
        // A pending show was just cancelled. If the loader never appeared, it stays GONE with
        // alpha 0.
        if (getVisibility() != VISIBLE) return;
        animate().alpha(0f).setDuration(160).withEndAction(() -> {
            // start() may have run again during the 160ms fade; if so, stay visible for the new
            // fade-in.
            if (!wanted) {
                setVisibility(GONE);
                ring.stop();
            }
        }).start();
    }

    private void fadeIn() {
        if (!wanted) return;
        setVisibility(VISIBLE);
        ring.start();
        // Cancels a fade-out still in progress so it cannot hide the loader after this fade-in.
        animate().cancel();
        animate().alpha(1f).setDuration(180).start();
    }

    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    static ViewGroup.LayoutParams fill() {
        return new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /** A grey track with an orange arc that grows and shrinks while it turns. */
    private static final class Ring extends View {
        private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint tail = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF box = new RectF();

        private ValueAnimator anim;
        /**
         * Animation phase from 0 to 1, repeating every 1400ms.
         */
        private float t = 0f;

        Ring(Context context) {
            super(context);
            float stroke = 5f * context.getResources().getDisplayMetrics().density;
            for (Paint p : new Paint[]{track, arc, tail}) {
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(stroke);
                p.setStrokeCap(Paint.Cap.ROUND);
            }
            track.setColor(Color.parseColor("#EEF2F7"));
            arc.setColor(AppChrome.ORANGE);
            tail.setColor(AppChrome.NAVY);
        }

        void start() {
            // The animator repeats forever, so at most one is kept and stop() must cancel it.
            if (anim != null) return;
            anim = ValueAnimator.ofFloat(0f, 1f);
            anim.setDuration(1400);
            anim.setRepeatCount(ValueAnimator.INFINITE);
            anim.setInterpolator(new LinearInterpolator());
            anim.addUpdateListener(animator -> {
                t = (float) animator.getAnimatedValue();
                invalidate();
            });
            anim.start();
        }

        void stop() {
            if (anim != null) {
                anim.cancel();
                anim = null;
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            // Without this, the infinite animator keeps invalidating a detached view.
            stop();
            super.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Insets by the full stroke width because the stroke is centred on the box edge and
            // would otherwise be clipped.
            float inset = arc.getStrokeWidth();
            box.set(inset, inset, getWidth() - inset, getHeight() - inset);
            canvas.drawArc(box, 0f, 360f, false, track);

            // Two full turns per cycle, with the sweep swelling and shrinking as it turns.
            float angle = t * 720f - 90f;
            // Sweep runs 40° at t=0, 240° at t=0.5, then back to 40°.
            float sweep = 40f + 200f * (float) Math.abs(Math.sin(t * Math.PI));
            canvas.drawArc(box, angle, sweep, false, arc);
            // A short navy tail just behind the arc gives it direction.
            canvas.drawArc(box, angle - 26f, 18f, false, tail);
        }
    }
}
