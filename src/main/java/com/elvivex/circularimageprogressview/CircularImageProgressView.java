/*
 * Draws a circular progress ring with an optional bitmap centered inside it. The constructor reads
 * the XML attributes (stroke width, size caps, colors, maximum, image scale and drawable) and
 * builds two stroke paints that share one width. onMeasure caps the size and reports a square, and
 * setupBounds turns padding and the view size into the oval the ring follows; onSizeChanged
 * computes that oval again. onDraw paints a full grey ring, then a clockwise arc from the top
 * whose sweep is progress divided by max, then a scaled thumbnail of the image.
 */
package com.elvivex.circularimageprogressview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class CircularImageProgressView extends View {

    private int mBackgroundColor;
    private int mProgressColor;
    private float mStrokeWidth;
    private float mMax;
    private float mProgress;
    private float mMaxHeight;
    private float mMaxWidth;
    /**
     * When true, the measured square and the ring's oval follow the width rather than the smaller
     * side, even if the height is shorter.
     */
    private boolean mWidthPredominant;
    /**
     * Divisor applied to the ring's width to get the image's side; the default of 3 makes the
     * image a third of the ring's diameter.
     */
    private float mScale;
    private int mIcon;
    private Bitmap mBmpImage;
    private Paint mBackgroundPaint;
    private Paint mForegroundPaint;
    private RectF mCircleBounds;
    private RectF mCircleProgressBounds;

    private int mLayoutHeight = 0;
    private int mLayoutWidth = 0;

    private static final int BACKGROUND_COLOR = 0xFFCCCCCC;
    private static final int PROGRESS_COLOR = 0xFF00FFFF;
    private static final float STROKE_WIDTH = 5.0f;
    private static final float MAX_SIZE = 256.0f;
    private static final float MAX_VALUE = 100.0f;

    public CircularImageProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    private void initialize(Context context, AttributeSet attributeSet) {
        mCircleBounds = new RectF();
        mCircleProgressBounds = new RectF();

        // Reads values from the styleable set; the TypedArray is recycled once every value has
        // been read.
        TypedArray attributes = context.obtainStyledAttributes(attributeSet, R.styleable.CircularImageProgressView, 0, 0);

        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // Defaults are given in dp and multiplied by density to get pixels, e.g. a stroke of 5 at
        // density 2 becomes 10 px.
        mStrokeWidth = attributes.getDimension(R.styleable.CircularImageProgressView_strokeWidth, STROKE_WIDTH * metrics.density);
        mMaxHeight = attributes.getDimension(R.styleable.CircularImageProgressView_maxHeight, MAX_SIZE * metrics.density);
        mMaxWidth = attributes.getDimension(R.styleable.CircularImageProgressView_maxWidth, MAX_SIZE * metrics.density);

        mBackgroundColor = attributes.getColor(R.styleable.CircularImageProgressView_backgroundColor, BACKGROUND_COLOR);
        mProgressColor = attributes.getColor(R.styleable.CircularImageProgressView_progressbarColor, PROGRESS_COLOR);

        mMax = attributes.getFloat(R.styleable.CircularImageProgressView_max, MAX_VALUE);
        mWidthPredominant = attributes.getBoolean(R.styleable.CircularImageProgressView_followWidth, true);
        mScale = attributes.getFloat(R.styleable.CircularImageProgressView_scaleImage, 3.0f);
        // Falls back to -1 when no drawable is set; onDraw skips the image whenever the decoded
        // bitmap is null.
        mIcon = attributes.getResourceId(R.styleable.CircularImageProgressView_imageDrawable, -1);
        mBmpImage = BitmapFactory.decodeResource(getResources(), mIcon);
        attributes.recycle();

        mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundPaint.setColor(mBackgroundColor);
        mBackgroundPaint.setStyle(Paint.Style.STROKE);
        mBackgroundPaint.setStrokeWidth(mStrokeWidth);

        mForegroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mForegroundPaint.setColor(mProgressColor);
        mForegroundPaint.setStyle(Paint.Style.STROKE);
        mForegroundPaint.setStrokeWidth(mStrokeWidth);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // getDefaultSize returns the spec size for AT_MOST and EXACTLY modes, and the suggested
        // minimum for UNSPECIFIED.
        int calculatedHeight = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int calculatedWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);

        if (calculatedWidth > mMaxWidth) {
            calculatedWidth = (int) mMaxWidth;
        }

        if (calculatedHeight > mMaxHeight) {
            calculatedHeight = (int) mMaxHeight;
        }

        int size = Math.min(calculatedWidth, calculatedHeight);

        // Example: width 300, height 200 and caps of 512 give a min of 200, but with followWidth
        // the square is 300 by 300, taller than the offered height.
        if (mWidthPredominant) {
            size = calculatedWidth;
        }

        setMeasuredDimension(size, size);
        mLayoutWidth = size;
        mLayoutHeight = size;
        // getWidth and getHeight used inside setupBounds still hold the last layout here, so
        // onSizeChanged runs it again once the real size is known.
        setupBounds();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        mLayoutWidth = width;
        mLayoutHeight = height;
        setupBounds();
    }

    private void setupBounds() {
        int minValue = Math.min(mLayoutWidth, mLayoutHeight);

        if (mWidthPredominant) {
            minValue = mLayoutWidth;
        }

        // Offsets centre the square in a non-square area: width 300 and height 200 without
        // followWidth give xOffset 100, so 50 is added on each side.
        int xOffset = mLayoutWidth - minValue;
        int yOffset = mLayoutHeight - minValue;

        int paddingTop = this.getPaddingTop() + (yOffset / 2);
        int paddingBottom = this.getPaddingBottom() + (yOffset / 2);

        int paddingLeft = this.getPaddingLeft() + (xOffset / 2);
        int paddingRight = this.getPaddingRight() + (xOffset / 2);

        int width = getWidth();
        int height = getHeight();

        // Inset by the stroke width so the stroke, which is centred on the oval's edge, stays
        // inside the view.
        mCircleBounds = new RectF(paddingLeft + mStrokeWidth,
                paddingTop + mStrokeWidth,
                width - paddingRight - mStrokeWidth,
                height - paddingBottom - mStrokeWidth);

        mCircleProgressBounds = new RectF(paddingLeft + mStrokeWidth,
                paddingTop + mStrokeWidth,
                width - paddingRight - mStrokeWidth,
                height - paddingBottom - mStrokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawArc(mCircleBounds, 0.0f, 360.0f, false, mBackgroundPaint);

        // Android measures angles clockwise from 3 o'clock, so 270 starts at the top; progress 25
        // of max 100 sweeps 90 degrees.
        canvas.drawArc(mCircleProgressBounds,
                270.0f,
                360.0f * (mProgress / mMax),
                false,
                mForegroundPaint);

        if(mBmpImage != null) {
            float halfWidth = mCircleBounds.width() / 2.0f;
            // The image side is width / mScale, and subtracting half of that side from the centre
            // places it in the middle: width 300 and scale 3 give side 100 at left + 150 - 50.
            canvas.drawBitmap(ThumbnailUtils.extractThumbnail(mBmpImage, (int) (mCircleBounds.width() / mScale),
                    (int) (mCircleBounds.width() / mScale)), mCircleBounds.left + halfWidth - (mCircleBounds.width() / (mScale * 2.0f)),
                    mCircleBounds.top + halfWidth - (mCircleBounds.width() / (mScale * 2.0f)), mBackgroundPaint);
        }
    }

    public void setProgress(float progress) {
        // Clamps into 0 to mMax: with max 100, 150 becomes 100 and -5 becomes 0.
        mProgress = Math.max(Math.min(progress, mMax), 0.0f);
        invalidate();
    }

    public void setProgress(double progress) {
        setProgress((float) progress);
    }

    public float getProgress() {
        return mProgress;
    }

    public void setStrokeWidth(float strokeWidth) {
        mStrokeWidth = strokeWidth;
        mBackgroundPaint.setStrokeWidth(mStrokeWidth);
        mForegroundPaint.setStrokeWidth(mStrokeWidth);
        invalidate();
        // The layout pass runs onMeasure, which calls setupBounds, so the oval's inset picks up
        // the new stroke width.
        requestLayout();
    }

    public float getStrokeWidth() {
        return mStrokeWidth;
    }

    /**
     * The new value becomes the divisor of the sweep on the next draw.
     */
    public void setMax(float max) {
        mMax = max;
        invalidate();
    }

    public void setMax(double max) {
        setMax((float) max);
    }

    public float getMax() {
        return mMax;
    }

    public void setMaxAndProgress(float max, float progress) {
        mMax = max;
        // mMax is assigned first, so the progress is clamped against the new maximum.
        mProgress = Math.max(Math.min(progress, mMax), 0.0f);
        invalidate();
    }

    /**
     * Both values are narrowed to float before the float overload runs.
     */
    public void setMaxAndProgress(double max, double progress) {
        setMaxAndProgress((float) max, (float) progress);
    }
}
