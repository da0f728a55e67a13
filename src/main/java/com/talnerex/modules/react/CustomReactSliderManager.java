package com.talnerex.modules.react;

import android.view.MotionEvent;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.views.slider.ReactSlider;
import com.facebook.react.views.slider.ReactSliderManager;

/**
 * Slider registered with JS as "CustomSlider". A gesture only moves it if it starts near the
 * thumb.
 */
public class CustomReactSliderManager extends ReactSliderManager {
    @Override
    public String getName() {
        return REACT_CLASS;
    }

    public static final String REACT_CLASS = "CustomSlider";

    @Override
    protected ReactSlider createViewInstance(ThemedReactContext context) {
        ReactSlider reactSlider = new ReactSlider(context, null, android.R.attr.seekBarStyle) {
            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                // Only accept drags that start on the thumb
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    // The hit box is the thumb enlarged by 10 px on every side. For a thumb
                    // spanning x 100..140, a touch is accepted for x 90..150.
                    if ((ev.getX() < getThumb().getBounds().left - 10) ||
                            (ev.getX() > getThumb().getBounds().right + 10) ||
                            (ev.getY() > getThumb().getBounds().bottom + 10) ||
                            (ev.getY() < getThumb().getBounds().top - 10)) {
                        // Returning false for ACTION_DOWN means this view gets no further events
                        // from that gesture.
                        return false;
                    } else {

                        super.onTouchEvent(ev);
                    }
                } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                    // Finger lift is passed on, so the base slider stops tracking and reports the
                    // slide complete.
                    super.onTouchEvent(ev);
                } else {
                    super.onTouchEvent(ev);
                }



                return true;
            }
        };



        return reactSlider;
    }

}
