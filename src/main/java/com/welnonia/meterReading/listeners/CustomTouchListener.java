package com.welnonia.meterReading.listeners;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Simple onTouchListener to change the text color when a button is pressed down
 */
public class CustomTouchListener implements View.OnTouchListener
{
    /**
     * Text colour while pressed; always grey.
     */
    private final int mDown;
    private final int mUp;

    /**
     * The Grey color button is only a colour change, no other attributes
     * @param up The standard color of the button
     */
    public CustomTouchListener(int up)
    {
        this.mDown = Color.GRAY; // Grey pressed down colour
        this.mUp = up;
    }
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Other actions such as ACTION_MOVE leave the colour unchanged.
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:

                ((TextView) v).setTextColor(mDown);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                ((TextView) v).setTextColor(mUp);
                break;
        }
        // Returning false leaves the event unconsumed, so click listeners on the view still fire.
        return false;
    }
}
