/*
 * Clips a Volley network image view's drawing to a circle centred in the view, with a radius of
 * half the shorter side, so a 100 by 60 view shows a circle of radius 30. One Path is reused
 * across draws.
 */
package lanritec.ir.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A NetworkImageView drawn as a circle: the drawing is clipped to the largest circle that fits in
 * the view's centre.
 */
public class CircularNetworkImageView extends NetworkImageView {

    private final Path clipPath = new Path();

    public CircularNetworkImageView(Context context) {
        super(context);
    }

    public CircularNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Reset first, or each draw would add another circle to the same path.
        clipPath.reset();
        clipPath.addCircle(cx, cy, Math.min(cx, cy), Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
