package com.garvirio.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;

import com.garvirio.beta.R;

/** An image button that shows its content description as a word over its image. */
public class WordImageButton extends AppCompatImageButton {
    private final Paint wordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float wordSize;

    public WordImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        wordSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
        wordPaint.setColor(ContextCompat.getColor(context, R.color.text_color_background));
        wordPaint.setTextAlign(Paint.Align.CENTER);
        wordPaint.setTextSize(wordSize);
        CharSequence word = getContentDescription();
        if (word != null) {
            setMinimumWidth((int) wordPaint.measureText(word.toString()) + getPaddingLeft() + getPaddingRight());
            setMinimumHeight((int) wordPaint.getFontSpacing() + getPaddingTop() + getPaddingBottom());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CharSequence word = getContentDescription();
        if (word == null) {
            return;
        }
        wordPaint.setTextSize(wordSize);
        float width = wordPaint.measureText(word.toString());
        float room = getWidth();
        if (width > room) {
            wordPaint.setTextSize(wordSize * room / width);
        }
        wordPaint.setAlpha(isEnabled() ? 255 : 97);
        float baseline = getHeight() / 2f - (wordPaint.descent() + wordPaint.ascent()) / 2;
        canvas.drawText(word.toString(), getWidth() / 2f, baseline, wordPaint);
    }
}
