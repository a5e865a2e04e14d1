/*
 * Copies an animator's integer value, wrapped into 0..359, into a RotatePan's rotation and
 * schedules a redraw on the next frame. The pan field must be set before the animator runs.
 */
package com.soldenor.mlplayer.ui;

import android.animation.ValueAnimator;

import androidx.core.view.ViewCompat;

class RotatePanUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        RotatePan pan;

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            int rotation = (int)animation.getAnimatedValue();
            rotation %= 360;
            if(rotation<0) rotation += 360;
            pan.rotation = rotation;
            ViewCompat.postInvalidateOnAnimation(pan);
        }
    }
