/*
 * A dialog pinned to the bottom at full width, with a list of option strings above a cancel
 * button; both dismiss the dialog before calling their listener.
 */
package com.soldenor.mlplayer.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.soldenor.wdxuexi.R;

import java.util.List;

/**
 * 底部选择框：选项列表和取消
 */
public class SelectDialog extends Dialog {

    public interface SelectDialogListener {
        void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }

    public interface SelectDialogCancelListener {
        void onCancelClick(View view);
    }

    /**
     * Both listeners are called without null checks, so callers must pass non-null ones.
     */
    public SelectDialog(Activity activity, int theme, final SelectDialogListener listener,
                        final SelectDialogCancelListener cancelListener, List<String> names) {
        super(activity, theme);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundResource(R.color.theme_white);

        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismissed before the listener runs; position is the index into names.
                dismiss();
                listener.onItemClick(parent, view, position, id);
            }
        });
        layout.addView(list);

        Button cancel = new Button(activity);
        cancel.setText(R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                cancelListener.onCancelClick(v);
            }
        });
        layout.addView(cancel);
        setContentView(layout);
        // Not cancelable: back presses and outside taps do nothing, so the dialog is closed by
        // picking an item or pressing cancel.
        setCancelable(false);

        Window window = getWindow();
        // getWindow can return null, hence the check; bottom gravity plus match-parent width gives
        // a full-width sheet sized to its content.
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
