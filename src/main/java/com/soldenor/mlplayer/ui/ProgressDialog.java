/*
 * An AlertDialog that shows a MaterialProgressDrawable spinner next to a message, inflated from
 * ui_progress_dialog. The animation runs between onStart and onStop. A message given before the
 * dialog is created is kept and applied in onCreate.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.soldenor.wdxuexi.R;

public class ProgressDialog extends AlertDialog {

    private MaterialProgressDrawable progressDrawable;
    private ImageView spinnerView;
    private CharSequence pendingMessage;
    private boolean running;
    private TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View dialogView = inflater.inflate(R.layout.ui_progress_dialog, null);
        spinnerView = dialogView.findViewById(R.id.progress);

        progressDrawable = new MaterialProgressDrawable(getContext(), spinnerView);
        progressDrawable.updateSizes(0);
        spinnerView.setImageDrawable(progressDrawable);

        messageView = dialogView.findViewById(R.id.message);
        // setView must come before super.onCreate, which builds the AlertDialog content from the
        // given view.
        setView(dialogView);

        if (pendingMessage != null) {
            setMessage(pendingMessage);
        }
        initViews();

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        running = true;
        progressDrawable.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        running = false;
        progressDrawable.stop();
    }

    @Override
    public void setMessage(CharSequence message) {
        // spinnerView is set only in onCreate, so it tells whether the message view exists yet.
        if (spinnerView != null) {
            messageView.setText(message);
        } else {
            pendingMessage = message;
        }
    }

    private void initViews() {
    }

    /**
     * Protected, so only subclasses and code in the same package can create it.
     */
    protected ProgressDialog(Context context) {
        super(context);
    }

}
