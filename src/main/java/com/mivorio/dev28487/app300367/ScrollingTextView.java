/*
 * TextView that always reports itself focused and ignores focus loss, so TextView behaviour tied
 * to focus, such as a marquee, keeps running.
 */
package com.mivorio.dev28487.app300367;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView  extends TextView {

    public ScrollingTextView(Context context)
    {
        super(context);
    }

    public ScrollingTextView (Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ScrollingTextView (Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Answering true unconditionally lets several of these views act focused at once; the two
     * handlers below forward only focus gains to TextView.
     */
    @Override
    public boolean isFocused()
    {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
    {
        if (focused)
        {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused)
    {
        if (focused)
        {
            super.onWindowFocusChanged(focused);
        }
    }
}
