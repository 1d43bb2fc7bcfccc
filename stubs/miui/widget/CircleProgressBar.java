/*
 * Each setter ends in invalidate, and setDrawablesForLevels also requests a layout because
 * onMeasure sizes the view from the current background's intrinsic size. A level is progress *
 * count / (max + 1), capped at the last index: with max 100 and four drawables, progress 50 gives
 * 200 / 101 = level 1.
 */
package miui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the platform framework's ring progress view (miui.widget.CircleProgressBar), which
 * no registry serves. Draws, in its bounds, the background drawable, then the progress drawable
 * cut to a clockwise sector from 12 o'clock (progress / max of a full turn), then the foreground
 * drawable. Each of the three is picked from its array by level: the arrays split 0..max evenly.
 */
public class CircleProgressBar extends View {
    private int mMax = 100;
    private int mProgress;
    private int[] mBackgrounds;
    private int[] mProgressDrawables;
    private int[] mForegrounds;
    private final Path mSector = new Path();
    private final RectF mOval = new RectF();

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMax(int max) {
        mMax = Math.max(1, max);
        invalidate();
    }

    public void setProgress(int progress) {
        mProgress = Math.max(0, Math.min(progress, mMax));
        invalidate();
    }

    public void setDrawablesForLevels(int[] backgrounds, int[] progresses, int[] foregrounds) {
        mBackgrounds = backgrounds;
        mProgressDrawables = progresses;
        mForegrounds = foregrounds;
        requestLayout();
        invalidate();
    }

    private Drawable pick(int[] ids) {
        if (ids == null || ids.length == 0) {
            return null;
        }
        int level = Math.min(ids.length - 1, mProgress * ids.length / (mMax + 1));
        return ids[level] == 0 ? null : getContext().getDrawable(ids[level]);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable bg = pick(mBackgrounds);
        int w = bg == null ? 0 : Math.max(0, bg.getIntrinsicWidth());
        int h = bg == null ? 0 : Math.max(0, bg.getIntrinsicHeight());
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        draw(canvas, pick(mBackgrounds), w, h);
        Drawable progress = pick(mProgressDrawables);
        if (progress != null && mProgress >= mMax) {
            draw(canvas, progress, w, h);
        } else if (progress != null && mProgress > 0) {
            mOval.set(0, 0, w, h);
            mSector.reset();
            mSector.moveTo(w / 2f, h / 2f);
            mSector.arcTo(mOval, -90, 360f * mProgress / mMax);
            mSector.close();
            canvas.save();
            canvas.clipPath(mSector);
            draw(canvas, progress, w, h);
            canvas.restore();
        }
        draw(canvas, pick(mForegrounds), w, h);
    }

    private static void draw(Canvas canvas, Drawable d, int w, int h) {
        if (d != null) {
            d.setBounds(0, 0, w, h);
            d.draw(canvas);
        }
    }
}
