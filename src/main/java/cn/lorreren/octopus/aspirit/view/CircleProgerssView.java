/*
 * setProgress stores a percentage and calls invalidate, so onDraw repaints the ring and label from
 * that value. Every size is derived from the smaller side of the view, and the drawing sits in the
 * square at the view's top-left corner.
 */
package cn.lorreren.octopus.aspirit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The crawl stage's progress ring: a grey track, a blue arc for the progress and the percentage
 * in the middle.
 */
public class CircleProgerssView extends View {
    private int progress;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF oval = new RectF();

    public CircleProgerssView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        // The stroke is a twelfth of the size, and the oval is inset by a full stroke so the
        // stroke, centred on the oval's edge, stays inside the view: a 120 px view gets a 10 px
        // stroke and the oval 10..110.
        float stroke = size / 12;
        oval.set(stroke, stroke, size - stroke, size - stroke);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(0xFF3F51B5);
        // The arc starts at 12 o'clock (-90 degrees) and sweeps clockwise in proportion: progress
        // 25 gives 90 degrees.
        canvas.drawArc(oval, -90, progress * 360 / 100f, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(size / 5);
        paint.setTextAlign(Paint.Align.CENTER);
        // Ascent is negative, so (size - ascent - descent) / 2 puts the baseline where the text's
        // vertical middle meets the centre; x is the centre because the text is centre-aligned.
        canvas.drawText(progress + "%", size / 2, (size - paint.ascent() - paint.descent()) / 2, paint);
    }
}
