/*
 * Draws a screen-height copy of its source bitmap through a mirrored BitmapShader. Once
 * startAnimations runs, it pans and zooms the image in a repeating 20-second cycle. The two
 * animators write the offset and scale fields through setOffset and setScale, which post a redraw
 * only when a value changes. onDraw turns those fields into the shader's local matrix on each
 * frame. setBitmap swaps in a new shader while the animation state carries on.
 */
package com.seltador.deep.meditation.view;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

/**
 * Image view that slowly pans and zooms its source bitmap through a mirrored bitmap shader.
 */
@SuppressLint("AppCompatCustomView")
public class TransitionView extends ImageView {

    /**
     * Replaced by setBitmap; onDraw always uses the current one.
     */
    private Shader shader;
    Shader emptyShader = null;
    /**
     * Reused on every draw instead of being allocated per frame.
     */
    private Matrix matrix;
    private ShapeDrawable drawable;
    public boolean running = false;
    ValueAnimator panAnimator, scaleAnimator;

    private Paint paint;

    int frameRate = 30;

    /**
     * Offsets are in pixels; a scale of 1 means no zoom.
     */
    private float offsetY, scaleX = 1.0f, scaleY = 1.0f;
    /**
     * How much wider the scaled bitmap is than the screen, in pixels.
     */
    float maxOffset;
    private float offsetX;
    private Bitmap scaledBitmap;

    public TransitionView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Resource id from android:src, or -1 when the attribute is absent.
        int bitmapId = attributeSet.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", -1);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), bitmapId);
        // Scale the bitmap to the screen height
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Keeps the aspect ratio: a 1000x500 bitmap on a screen 2000 px tall becomes 4000x2000.
        // The multiplication runs before the integer division.
        scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * metrics.heightPixels / bitmap.getHeight(), metrics.heightPixels, true);
        shader = new BitmapShader(scaledBitmap, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
        matrix = new Matrix();
        // Copies the new shader's local matrix into the reused matrix.
        shader.getLocalMatrix(matrix);
        drawable = new ShapeDrawable(new RectShape());
        drawable.getPaint().setShader(shader);
        drawable.getPaint().setAntiAlias(true);
        paint = new Paint();
    }

    public void startAnimations() {
        // Zoom in and out twice per cycle
        scaleAnimator = ValueAnimator.ofFloat(1.0f, 1.1f, 1.0f, 1.1f, 1.0f);
        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = (float)valueAnimator.getAnimatedValue();
                setScale(value, value);
            }
        });

        LinearInterpolator linearInterpolator = new LinearInterpolator();
        scaleAnimator.setInterpolator(linearInterpolator);
        scaleAnimator.setDuration(20000);
        scaleAnimator.setRepeatCount(ValueAnimator.INFINITE);  // Animator.INFINITE
        scaleAnimator.setStartDelay(500);
        scaleAnimator.start();

        // animate to left
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // With a scaled width of 4000 and a screen width of 1080, this is 2920. The pan then runs
        // 0, 1460, 2920, 1460, 0 over 20 seconds.
        maxOffset = scaledBitmap.getWidth() - metrics.widthPixels;
        offsetX = maxOffset;

        panAnimator = ValueAnimator.ofFloat(
                0f, maxOffset/2, maxOffset, maxOffset/2, 0f);

        panAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Negating the value shifts the image left, bringing its right side into view.
                float value = -(float)valueAnimator.getAnimatedValue();
                setOffset(value, 0);
            }
        });
        panAnimator.setInterpolator(linearInterpolator);
        panAnimator.setDuration(20000);
        panAnimator.setRepeatCount(ValueAnimator.INFINITE);  // Animator.INFINITE
        panAnimator.setStartDelay(500);
        panAnimator.start();

        running = true;
    }

    public void setOffset(float x, float y) {
        // Don't force invalidation if same value
        if (x != offsetX || y != offsetY) {
            offsetX = x;
            offsetY = y;
            postInvalidate();
        }
    }

    public void stopAnimations() {
        running = false;

        if (scaleAnimator != null && scaleAnimator.isRunning())
            scaleAnimator.cancel();
        if (panAnimator != null && panAnimator.isRunning()) {
            panAnimator.cancel();
        }
    }

    public void setScale(float x, float y) {
        // Don't force invalidation if same value
        if (x != scaleX || y != scaleY) {
            scaleX = x;
            scaleY = y;
            postInvalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // setScale replaces the matrix contents, so translations never accumulate between frames.
        // Scaling is about the view centre.
        matrix.setScale(scaleX, scaleY, getWidth() * 0.5f, getHeight() * 0.5f);
        // Applied after scaling, so the offset is in screen pixels and is not itself zoomed.
        matrix.postTranslate(offsetX, offsetY);
        shader.setLocalMatrix(matrix);
        // Draws within the bounds set in onWindowFocusChanged; until then those bounds are empty
        // and nothing shows.
        drawable.draw(canvas);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            // Sizes the drawable to the view, which has its final width and height by the time
            // focus arrives.
            drawable.setBounds(0, 0, getWidth(), getHeight());
        }
    }

    public void setBitmap(Bitmap newBitmap) {
        // A recycled bitmap is ignored and the current image stays.
        if (newBitmap.isRecycled()) return;
        // Scale the bitmap to the screen height
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        scaledBitmap = Bitmap.createScaledBitmap(newBitmap, newBitmap.getWidth()* metrics.heightPixels / newBitmap.getHeight(), metrics.heightPixels, true);
        shader = new BitmapShader(scaledBitmap, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
        // Resets the reused matrix from the new shader; onDraw overwrites it with the current
        // scale and offset anyway.
        shader.getLocalMatrix(matrix);
        drawable.getPaint().setShader(shader);
        postInvalidate();
    }
}
