/*
 * Draws the ImageView's drawable cropped to a centered circle, with an optional inner ring and
 * outer ring of the same thickness. The constructors that take attributes read the thickness and
 * the two colors once. onDraw turns the drawable into a bitmap, scales it through a shader matrix,
 * fills the circle, and then strokes the rings outward. A ring is drawn, and takes room from the
 * picture circle, only when its color is not transparent. The superclass onDraw is not called, so
 * the picture appears only through this circle.
 */
package com.lanrotro.zxnews.Layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lanrotro.zxnews.R;

/**
 * 圆形的ImageView，可以有内外两圈边框
 */
public class RoundImageView extends ImageView {

    public static final String TAG = "RoundImageView";

    /**
     * One thickness is shared by both rings. A ring uses it only when that ring's color is not
     * transparent.
     */
    private int mBorderThickness = 0;
    private int mBorderInsideColor = Color.TRANSPARENT;
    private int mBorderOutsideColor = Color.TRANSPARENT;

    /**
     * The paint is reused on every draw. Its shader, style and color are set on each pass before
     * use, so state from the previous frame does not carry over.
     */
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Matrix mShaderMatrix = new Matrix();

    /**
     * The code-only constructor keeps the defaults: no rings, just the circular picture.
     */
    public RoundImageView(Context context) {
        super(context);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttrs(context, attrs);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initAttrs(context, attrs);
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.roundedimageview);
        mBorderThickness = a.getDimensionPixelSize(R.styleable.roundedimageview_border_thickness, 0);
        mBorderInsideColor = a.getColor(R.styleable.roundedimageview_border_inside_color, Color.TRANSPARENT);
        mBorderOutsideColor = a.getColor(R.styleable.roundedimageview_border_outside_color, Color.TRANSPARENT);
        // The TypedArray is recycled after the three values are copied into fields.
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        int width = getWidth();
        int height = getHeight();
        // The method draws nothing when there is no drawable or before layout has given the view a
        // size.
        if (drawable == null || width == 0 || height == 0) {
            return;
        }
        Bitmap bitmap = getBitmap(drawable, width, height);
        if (bitmap == null) {
            return;
        }

        boolean hasInside = mBorderInsideColor != Color.TRANSPARENT;
        boolean hasOutside = mBorderOutsideColor != Color.TRANSPARENT;
        // A transparent color means that ring is skipped and takes no room from the picture.
        int borders = (hasInside ? mBorderThickness : 0) + (hasOutside ? mBorderThickness : 0);
        float cx = width / 2f;
        float cy = height / 2f;
        // For example, a 100x80 view with thickness 4 and both colors set gives borders 8 and
        // radius 40 - 8 = 32. A radius of 0 or less draws nothing.
        float radius = Math.min(width, height) / 2f - borders;
        if (radius <= 0) {
            return;
        }

        // 居中裁剪到圆里
        float scale = radius * 2 / Math.min(bitmap.getWidth(), bitmap.getHeight());
        mShaderMatrix.setScale(scale, scale);
        mShaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2, cy - bitmap.getHeight() * scale / 2);
        // CLAMP repeats the edge pixels outside the bitmap. The scaled bitmap already covers the
        // circle, so those pixels are not normally seen.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(mShaderMatrix);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setShader(shader);
        canvas.drawCircle(cx, cy, radius, mPaint);
        // The shader is cleared before the strokes, so the rings use plain colors instead of the
        // picture.
        mPaint.setShader(null);

        // 内圈和外圈边框
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mBorderThickness);
        // A stroke is centered on its path, so adding half the thickness puts the inner ring right
        // against the picture's edge. For example, radius 32 and thickness 4 put the inner ring at
        // 34, covering 32 to 36, and the outer ring at 38, covering 36 to 40, which reaches the
        // view's edge.
        float ringRadius = radius + mBorderThickness / 2f;
        if (hasInside) {
            mPaint.setColor(mBorderInsideColor);
            canvas.drawCircle(cx, cy, ringRadius, mPaint);
            ringRadius += mBorderThickness;
        }
        if (hasOutside) {
            mPaint.setColor(mBorderOutsideColor);
            canvas.drawCircle(cx, cy, ringRadius, mPaint);
        }
    }

    // 占位图、渐变图等不是BitmapDrawable，画到一张Bitmap上
    private Bitmap getBitmap(Drawable drawable, int width, int height) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // A drawable that is not a BitmapDrawable is rendered at its intrinsic size. When it
        // reports no size (0 or less), the view's size is used instead. A new bitmap is made on
        // every draw in this case.
        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : width;
        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : height;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }
}
