package ua.lormelor.androidtv.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A thin progress line, such as how far the on-air programme has run: a dim track with the part
 * done drawn over it in the progress colour.
 */
public class SeekBar extends View {

    private final Paint trackPaint = new Paint();
    private final Paint progressPaint = new Paint();
    private int max = 100;
    private int progress = 0;

    public SeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(0x4DFFFFFF);
        progressPaint.setColor(0xFFFFFFFF);
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), trackPaint);
        if (max > 0) {
            float done = Math.max(0f, Math.min(1f, (float) progress / max));
            canvas.drawRect(0, 0, getWidth() * done, getHeight(), progressPaint);
        }
    }
}
