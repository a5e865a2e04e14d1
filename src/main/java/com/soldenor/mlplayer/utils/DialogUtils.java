/*
 * Dialog helpers: a plain AlertDialog builder, and a full-width custom dialog that wraps a view
 * from the caller.
 */
package com.soldenor.mlplayer.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.soldenor.wdxuexi.R;

public class DialogUtils {

    public static AlertDialog.Builder createAlertDialog(Context context) {
        return new AlertDialog.Builder(context);
    }


    public static Dialog createCustomDialog(Context context, View content) {
        Dialog dialog = new Dialog(context, R.style.FullHeightDialog);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        // Color 0 is fully transparent, so only the content view's own background shows.
        window.setBackgroundDrawable(new ColorDrawable(0));

        // Neither an outside touch nor the back key closes this dialog, so the content view must
        // offer its own way to dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        dialog.setContentView(content);

        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Width spans the window and height follows the content.
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);

        window.setWindowAnimations(R.style.popwin_anim_bottom);

        return dialog;
    }
}
