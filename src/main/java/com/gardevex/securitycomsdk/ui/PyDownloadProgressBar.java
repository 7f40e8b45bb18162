/*
 * Draws a centred label over a horizontal progress bar and turns taps into download actions.
 * onClick picks a ButtonListener or GetUrlListener call from the current state, and getText picks
 * the label from that same state plus the progress and byte size. setDownloadProgress moves the
 * state to COMPLETED by itself once progress reaches 100, so the next tap calls onComplete.
 */
package com.gardevex.securitycomsdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ProgressBar;

import com.gardevex.securitycomsdk.R;
import com.gardevex.securitycomsdk.bean.DownloadState;

/**
 * 带状态文字的水平进度条，同时作为下载弹窗的按钮。
 * 状态的 setter 会在下载线程上调用，所以状态放在字段里，用 postInvalidate() 重绘。
 */
public class PyDownloadProgressBar extends ProgressBar implements View.OnClickListener {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private volatile DownloadState state = DownloadState.IDLE;
    private volatile long downloadSize;
    private ButtonListener buttonListener;
    private GetUrlListener getUrlListener;

    public PyDownloadProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.rgb(0x21, 0x21, 0x21));
        textPaint.setTextAlign(Paint.Align.CENTER);
        // 16 sp converted to pixels, so the label follows the user's font scale.
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                getResources().getDisplayMetrics()));
        // The bar is its own click listener; replacing it with setOnClickListener would bypass the
        // state dispatch.
        setOnClickListener(this);
    }

    public void setButtonListener(ButtonListener listener) {
        buttonListener = listener;
    }

    public void setGetUrlListener(GetUrlListener listener) {
        getUrlListener = listener;
    }

    public DownloadState getDownloadState() {
        return state;
    }

    public void setDownloadState(DownloadState downloadState) {
        state = downloadState;
        postInvalidate();
    }

    public void setDownloadSize(long size) {
        downloadSize = size;
        postInvalidate();
    }

    /**
     * @param progress 下载进度，100 即下载完成
     */
    public void setDownloadProgress(int progress) {
        setProgress(progress);
        // Any value of 100 or above marks completion; the state is written directly, and the
        // following postInvalidate redraws both bar and label.
        if (progress >= 100) {
            state = DownloadState.COMPLETED;
        }
        postInvalidate();
    }

    @Override
    public void onClick(View v) {
        // IDLE switches to RUNNING before onStart, so a second tap is taken as a pause. NO_TEXT
        // taps, and taps with no matching listener set, do nothing.
        if (state == DownloadState.IDLE && buttonListener != null) {
            setDownloadState(DownloadState.RUNNING);
            buttonListener.onStart();
        } else if (state == DownloadState.RUNNING && buttonListener != null) {
            buttonListener.onPause();
        } else if (state == DownloadState.COMPLETED && buttonListener != null) {
            buttonListener.onComplete();
        } else if (state == DownloadState.NULL_URL && getUrlListener != null) {
            getUrlListener.onRequestUrl();
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String text = getText();
        // ascent is negative, so subtracting half of descent plus ascent moves the baseline below
        // the middle by half the glyph height, centring the text.
        float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, getWidth() / 2f, y, textPaint);
    }

    private String getText() {
        switch (state) {
            case IDLE:
                return getContext().getString(R.string.scorpio_download);
            case RUNNING:
                // The size part appears only after setDownloadSize got a positive value; progress
                // 39 then reads "39%", two spaces, and the formatted size.
                return downloadSize > 0
                        ? getProgress() + "%  " + Formatter.formatFileSize(getContext(), downloadSize)
                        : getProgress() + "%";
            case COMPLETED:
                return getContext().getString(R.string.scorpio_install);
            case NULL_URL:
                return getContext().getString(R.string.scorpio_retry);
            default:
                return "";
        }
    }

    public interface ButtonListener {
        void onStart();

        void onPause();

        void onComplete();
    }

    public interface GetUrlListener {
        void onRequestUrl();
    }
}
