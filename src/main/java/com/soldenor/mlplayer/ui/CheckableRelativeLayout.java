/*
 * A RelativeLayout that keeps its own checked flag and copies each change of that flag to every
 * direct child that also implements Checkable, so the children show the row's checked state.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.RelativeLayout;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {
    private boolean checked = false;

    public CheckableRelativeLayout(Context context)
    {
        super(context);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void setChecked(boolean checked) {
        // Setting the same value again does nothing. Otherwise the drawable state is refreshed,
        // and only direct Checkable children are updated; deeper ones rely on their own parent
        // forwarding the call.
        if(this.checked != checked){
            this.checked = checked;
            refreshDrawableState();

            int len = getChildCount();
            for(int i=0; i<len; i++){
                View v = getChildAt(i);
                if(v instanceof Checkable){
                    ((Checkable)v).setChecked(checked);
                }
            }
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

}
