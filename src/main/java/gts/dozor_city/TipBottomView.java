/*
 * A FrameLayout that paints itself as a downward-pointing triangle. At construction, a plain color
 * background becomes the fill color, and the background is then replaced by a drawable that builds
 * the triangle from the view's width and height. Fill and outline are each drawn only when their
 * color is non-zero. The fill is drawn first, so the outline lies on top.
 */
package gts.dozor_city;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TipBottomView extends FrameLayout {
    private Path path;
    private Paint paint;

    private float outlineWidth;
    private int outlineColor;
    private int fillColor;

    public TipBottomView(Context context) {
        super(context);
        initialize();
    }

    public TipBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public TipBottomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {
        this.path = new Path();
        this.paint = new Paint();

        // Only a ColorDrawable from the layout gives a starting fill. Otherwise the fill stays 0
        // and nothing is filled until setFillColor is called.
        Drawable bgDrawable = getBackground();
        if (bgDrawable instanceof ColorDrawable) {
            this.fillColor = ((ColorDrawable) bgDrawable).getColor();
        }

        Utilities.setBackgroundDrawableView(this, new BitmapDrawable(null, (Bitmap) null) {
            public void draw(Canvas canvas) {
                canvas.drawColor(0x00000000);

                // For width 20 and height 10 the points are (0,0), (20,0) and (10,10), so the top
                // edge spans the width and the apex sits at the bottom centre. Integer halving
                // puts the apex at 10 for a width of 21.
                path.reset();
                path.moveTo(0, 0);
                path.lineTo(getWidth(), 0);
                path.lineTo(getWidth() / 2, getHeight());
                path.lineTo(0, 0);
                path.close();

                if (fillColor != 0) {
                    paint.setColor(fillColor);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setAntiAlias(true);
                    canvas.drawPath(path, paint);
                }

                if (outlineColor != 0) {
                    // An outline width of zero or less falls back to 1 pixel.
                    paint.setStrokeWidth(outlineWidth > 0 ? outlineWidth : 1);
                    paint.setColor(outlineColor);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setAntiAlias(true);
                    canvas.drawPath(path, paint);
                }
            }
        });
    }

    /**
     * Setters only store the value and request no redraw, so the change appears the next time the
     * view is drawn.
     */
    public void setOutlineWidth(float outlineWidth) {
        this.outlineWidth = outlineWidth;
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse.
     */
    public void setOutlineColor(String outlineColor) {
        this.setOutlineColor(Color.parseColor(outlineColor));
    }

    public void setOutlineColor(int outlineColor) {
        this.outlineColor = outlineColor;
    }

    public void setFillColor(String fillColor) {
        this.setFillColor(Color.parseColor(fillColor));
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }
}
