package com.example.frotaconnect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Área de assinatura do recebedor: desenha os traços do dedo sobre fundo branco.
 */
public class SignatureView extends View {

    private final Path path = new Path();
    private final Paint paint = new Paint();

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(5f);
        setBackgroundColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    /**
     * ACTION_DOWN starts a new subpath with moveTo, so separate strokes never join. MOVE and UP
     * extend the current stroke. Any other action returns false without redrawing.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: path.moveTo(x, y); break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP: path.lineTo(x, y); break;
            default: return false;
        }
        invalidate();
        return true;
    }

    public void clear() {
        path.reset();
        invalidate();
    }

    public Bitmap getSignatureBitmap() {
        // createBitmap throws on a zero size, so a view that has not been laid out yet yields a
        // blank 1×1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The view background is not part of this bitmap and ARGB_8888 starts transparent, so
        // white is painted before the strokes.
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(path, paint);
        return bitmap;
    }
}
