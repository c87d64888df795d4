/*
 * A title bar that inflates view_title into itself on a red background; callers set the middle
 * text, hook the left view's clicks, or make the bar transparent.
 */
package com.fenlenia.lsplat.bitdog.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlenia.lsplat.bitdog.R;

/**
 * 标题栏: a back button on the left, the title in the middle.
 */
public class TitleView extends RelativeLayout {
    private final TextView mLeft;
    private final TextView mMiddle;

    public TitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The inflation must come first, since title_left and title_middle are looked up inside
        // this view right after.
        LayoutInflater.from(context).inflate(R.layout.view_title, this);
        setBackgroundColor(getResources().getColor(R.color.title_red, null));
        mLeft = findViewById(R.id.title_left);
        mMiddle = findViewById(R.id.title_middle);
    }

    /**
     * setTitle and setMidleText write the same middle TextView.
     */
    public void setTitle(String title) {
        setMidleText(title);
    }

    public void setMidleText(String text) {
        mMiddle.setText(text);
    }

    public void setLeftButtonOnClickListener(View.OnClickListener listener) {
        mLeft.setOnClickListener(listener);
    }

    /**
     * 0: a transparent bar, laid over the screen's header image.
     */
    public void setStatus(int status) {
        // Any status other than 0 leaves the current background as it is.
        if (status == 0) {
            setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
