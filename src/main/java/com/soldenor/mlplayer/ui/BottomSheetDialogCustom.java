/*
 * Bottom sheet dialog that, once created, sizes its window to full width and to the screen height
 * minus the status bar.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.soldenor.mlplayer.utils.DisplayUtils;

public class BottomSheetDialogCustom extends BottomSheetDialog {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 屏幕高度减去状态栏高度，为 0 时铺满
        int height = DisplayUtils.getScreenHeight(getContext()) - DisplayUtils.getStatusBarHeight(getContext());
        // This runs after super.onCreate, so it replaces the window size the base dialog set. For
        // example, a 2340 px screen with an 80 px status bar gives a height of 2260.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,  height == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : height);
    }

    protected BottomSheetDialogCustom(Context context) {
        super(context);


    }
}
