/*
 * ImageView that hands touch handling and matrix drawing to a PhotoViewAttacher and tells it to
 * recompute whenever the image or the view size changes. Each of those recomputes also drops any
 * zoom or pan the user applied.
 */
package com.lanrotro.zxnews.Layout.PhotoView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 可以缩放拖动的ImageView
 */
public class PhotoView extends ImageView {

    public static final String TAG = "PhotoView";

    private PhotoViewAttacher mAttacher;

    public PhotoView(Context context) {
        super(context);

        // The attacher installs itself as this view's touch listener and switches the scale type
        // to MATRIX, so it is created in every constructor.
        mAttacher = new PhotoViewAttacher(this);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mAttacher = new PhotoViewAttacher(this);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mAttacher = new PhotoViewAttacher(this);
    }

    public void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener listener) {
        mAttacher.setOnPhotoTapListener(listener);
    }

    /**
     * 恢复到未缩放的状态
     */
    public void resetMatrix() {
        mAttacher.resetMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        update();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        update();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        update();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        update();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The first nonzero size arrives here, which is when the attacher can build its
        // fit-to-view matrix for an image set earlier.
        update();
    }

    private void update() {
        // 父类构造函数中设置图片时mAttacher还没有创建
        if (mAttacher != null) {
            mAttacher.update();
        }
    }
}
