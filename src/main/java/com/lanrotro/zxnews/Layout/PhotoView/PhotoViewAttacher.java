/*
 * Adds pinch zoom, drag and single-tap handling to an ImageView by drawing it through a matrix:
 * mBaseMatrix fits the image centered in the view, and mSuppMatrix, applied after it, holds the
 * user's zoom and pan. onTouch feeds each event to the scale detector, the tap detector and
 * onDrag. Every change to mSuppMatrix goes through checkAndDisplayMatrix, which clamps the image
 * into view and records mScrollEdge for onDrag to decide when the parent may take over. update
 * must run after the image or view size changes.
 */
package com.lanrotro.zxnews.Layout.PhotoView;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * 给ImageView加上缩放、拖动和单击的手势，图片通过Matrix显示
 */
public class PhotoViewAttacher implements View.OnTouchListener {

    public static final String TAG = "PhotoViewAttacher";

    /**
     * Limits on the user's zoom as measured in mSuppMatrix, so 1.0 is the fitted image and 3.0 is
     * three times that.
     */
    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 3.0f;

    /**
     * Which horizontal edges of the image line up with the view, as set by checkMatrixBounds;
     * EDGE_BOTH also covers an image no wider than the view.
     */
    private static final int EDGE_NONE = -1;
    private static final int EDGE_LEFT = 0;
    private static final int EDGE_RIGHT = 1;
    private static final int EDGE_BOTH = 2;

    private ImageView mImageView;
    private final Matrix mBaseMatrix = new Matrix();// 图片适应View的矩阵
    private final Matrix mSuppMatrix = new Matrix();// 用户缩放拖动的矩阵
    /**
     * mDrawMatrix and mDisplayRect are reused scratch objects; getDrawMatrix and getDisplayRect
     * return these same instances, which the next call overwrites.
     */
    private final Matrix mDrawMatrix = new Matrix();
    private final RectF mDisplayRect = new RectF();
    private final float[] mMatrixValues = new float[9];

    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleDetector;
    private OnPhotoTapListener mPhotoTapListener;

    private int mTouchSlop;
    private float mLastX;
    private float mLastY;
    private boolean mIsDragging;
    private int mScrollEdge = EDGE_BOTH;

    public PhotoViewAttacher(ImageView imageView) {
        mImageView = imageView;
        mImageView.setOnTouchListener(this);
        mImageView.setScaleType(ImageView.ScaleType.MATRIX);

        Context context = imageView.getContext();
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                if (Float.isNaN(factor) || Float.isInfinite(factor)) {
                    return false;
                }
                float scale = getScale();
                // Clamps the factor so the resulting scale stays within 1.0 to 3.0: at scale 2.5 a
                // factor of 1.5 becomes 3.0 / 2.5 = 1.2, ending at exactly 3.0.
                factor = Math.max(MIN_SCALE / scale, Math.min(MAX_SCALE / scale, factor));
                mSuppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                checkAndDisplayMatrix();
                return true;
            }
        });

        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                RectF rect = getDisplayRect();
                if (mPhotoTapListener != null && rect != null && rect.contains(e.getX(), e.getY())) {
                    // Tap coordinates are passed as fractions of the displayed image: with
                    // rect.left 100 and width 400, a tap at x 300 gives 0.5.
                    mPhotoTapListener.onPhotoTap(mImageView, (e.getX() - rect.left) / rect.width(),
                            (e.getY() - rect.top) / rect.height());
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // With no drawable the touch is not consumed, so the view's own touch handling runs
        // instead.
        if (mImageView.getDrawable() == null) {
            return false;
        }

        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            ViewParent parent = v.getParent();
            if (parent != null) {
                // Each gesture starts with the parent barred from intercepting; onDrag lifts that
                // bar again at an image edge.
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }

        mScaleDetector.onTouchEvent(ev);
        mGestureDetector.onTouchEvent(ev);
        onDrag(ev);
        return true;
    }

    // 按所有手指的中心点拖动图片
    private void onDrag(MotionEvent ev) {
        int action = ev.getActionMasked();
        // On ACTION_POINTER_UP the lifting finger is still in the event, so it is skipped to
        // center on the fingers that remain.
        int skipIndex = action == MotionEvent.ACTION_POINTER_UP ? ev.getActionIndex() : -1;
        float sumX = 0, sumY = 0;
        int count = 0;
        for (int i = 0; i < ev.getPointerCount(); i++) {
            if (i != skipIndex) {
                sumX += ev.getX(i);
                sumY += ev.getY(i);
                count++;
            }
        }
        if (count == 0) {
            return;
        }
        float x = sumX / count;
        float y = sumY / count;

        if (action == MotionEvent.ACTION_DOWN) {
            mIsDragging = false;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            float dx = x - mLastX;
            float dy = y - mLastY;
            if (!mIsDragging) {
                // Until movement passes the touch slop, the early return leaves mLastX and mLastY
                // at the down point, so the first translation covers the whole distance moved;
                // once set, mIsDragging stays true until the next ACTION_DOWN.
                mIsDragging = Math.sqrt(dx * dx + dy * dy) >= mTouchSlop;
            }
            if (!mIsDragging) {
                return;
            }
            mSuppMatrix.postTranslate(dx, dy);
            checkAndDisplayMatrix();

            // 拖到边缘时让ViewPager翻页
            ViewParent parent = mImageView.getParent();
            // mScrollEdge here already reflects the clamp just applied; one finger and no pinch in
            // progress are required before the parent may take over.
            if (parent != null && count == 1 && !mScaleDetector.isInProgress()) {
                // At the left edge only a rightward move of at least 1 pixel releases the parent,
                // at the right edge only a leftward one, and with EDGE_BOTH any move does.
                if (mScrollEdge == EDGE_BOTH || (mScrollEdge == EDGE_LEFT && dx >= 1f)
                        || (mScrollEdge == EDGE_RIGHT && dx <= -1f)) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
            }
        }
        // Updated on every event, including pointer down and up, so a change in finger count does
        // not show up as a jump on the next move.
        mLastX = x;
        mLastY = y;
    }

    /**
     * 图片改变或View大小改变后重新计算
     */
    public void update() {
        Drawable drawable = mImageView.getDrawable();
        int viewWidth = mImageView.getWidth();
        int viewHeight = mImageView.getHeight();

        mBaseMatrix.reset();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && viewWidth > 0 && viewHeight > 0) {
            RectF src = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            RectF dst = new RectF(0, 0, viewWidth, viewHeight);
            // CENTER fit keeps the aspect ratio: an 800x400 image in a 400x400 view scales by 0.5
            // to 400x200 with its top at 100.
            mBaseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        }
        resetMatrix();
    }

    /**
     * 恢复到未缩放的状态
     */
    public void resetMatrix() {
        mSuppMatrix.reset();
        checkAndDisplayMatrix();
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        mPhotoTapListener = listener;
    }

    public float getScale() {
        mSuppMatrix.getValues(mMatrixValues);
        // Reads only the x scale, which equals the overall zoom because every scale applied to
        // mSuppMatrix is uniform.
        return mMatrixValues[Matrix.MSCALE_X];
    }

    private Matrix getDrawMatrix() {
        mDrawMatrix.set(mBaseMatrix);
        // The base fit is applied first and the user matrix second, so zoom focus points and drag
        // deltas act in view pixels.
        mDrawMatrix.postConcat(mSuppMatrix);
        return mDrawMatrix;
    }

    private RectF getDisplayRect() {
        Drawable drawable = mImageView.getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return null;
        }
        mDisplayRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        getDrawMatrix().mapRect(mDisplayRect);
        return mDisplayRect;
    }

    private void checkAndDisplayMatrix() {
        checkMatrixBounds();
        mImageView.setImageMatrix(getDrawMatrix());
    }

    // 图片比View小时居中，比View大时不能拖出空白
    private void checkMatrixBounds() {
        RectF rect = getDisplayRect();
        if (rect == null) {
            return;
        }
        int viewWidth = mImageView.getWidth();
        int viewHeight = mImageView.getHeight();
        float deltaX = 0, deltaY = 0;

        if (rect.height() <= viewHeight) {
            // Example: view height 400, image height 200 and top 50 gives deltaY = 100 - 50 = 50,
            // moving the top to 100.
            deltaY = (viewHeight - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            deltaY = -rect.top;
        } else if (rect.bottom < viewHeight) {
            deltaY = viewHeight - rect.bottom;
        }

        if (rect.width() <= viewWidth) {
            deltaX = (viewWidth - rect.width()) / 2 - rect.left;
            mScrollEdge = EDGE_BOTH;
        } else if (rect.left >= 0) {
            deltaX = -rect.left;
            mScrollEdge = EDGE_LEFT;
        } else if (rect.right <= viewWidth) {
            deltaX = viewWidth - rect.right;
            mScrollEdge = EDGE_RIGHT;
        } else {
            mScrollEdge = EDGE_NONE;
        }

        // The correction is folded into mSuppMatrix so it persists into later gestures.
        mSuppMatrix.postTranslate(deltaX, deltaY);
    }

    public interface OnPhotoTapListener {

        public void onPhotoTap(View view, float x, float y);
    }
}
