/*
 * TextView that always reports itself focused and passes only focus gains on to TextView, so
 * behaviour that TextView ties to focus, such as marquee scrolling, keeps going when other views
 * or windows take focus.
 */
package com.fenvanix.vancouvercanada;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
	public ScrollingTextView(Context context) {
		super(context);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isFocused() {
		return true;
	}
	
	/**
	 * Focus losses are dropped, so TextView never handles losing focus.
	 */
	@Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Window focus losses are dropped in the same way.
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }
}
