package gts.dozor_city;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

/**
 * The loading indicator: an arc that turns while the view is visible. Hiding the view with
 * setVisibility stops it.
 */
public class LoaderView extends View {
    private static final long FRAME = 30;
    private static final float STEP_DEGREES = 12;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float angle;
    private boolean animating;

    public LoaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xFF7F67AD);
    }

    /**
     * Shows the view and turns the arc, a frame posted through handler at a time, until the view
     * is no longer visible. A call while it turns only shows it, so frames never double up.
     */
    public void animate(final Handler handler) {
        setVisibility(VISIBLE);
        if (animating) return;
        animating = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getVisibility() != VISIBLE) {
                    animating = false;
                    return;
                }
                angle = (angle + STEP_DEGREES) % 360;
                invalidate();
                handler.postDelayed(this, FRAME);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        paint.setStrokeWidth(stroke);
        oval.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
        canvas.drawArc(oval, angle, 270, false, paint);
    }
}
