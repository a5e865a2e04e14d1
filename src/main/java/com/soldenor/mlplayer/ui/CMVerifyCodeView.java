/*
 * A verification-code input view: it inflates a layout of up to six cells plus one EditText with a
 * hidden cursor, and copies each typed character into its own cell. The constructor reads the
 * layout and the length from styled attributes, binds the cells and installs a TextWatcher. After
 * every edit the watcher stores the text, tells the listener whether the text has reached the code
 * length, and refreshes each cell. getEditContent returns the text the watcher stored, which is
 * null until the first edit.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldenor.wdxuexi.R;

public class CMVerifyCodeView extends RelativeLayout {

    private int codeLength = 6;

    private EditText editText;
    private TextView[] codeViews;
    private String editContent;
    private InputCompleteListener listener;

    public interface InputCompleteListener {
        void onComplete();

        void onIncomplete();
    }


    public CMVerifyCodeView(Context context) {
        this(context, null);
    }

    public CMVerifyCodeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CMVerifyCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.VerifyCode, defStyleAttr, 0);

        int layoutId = typedArray.getResourceId(R.styleable.VerifyCode_vc_layout, -1);
        codeLength = Math.min(typedArray.getInt(R.styleable.VerifyCode_vc_codeLength, codeLength), 6); // 布局中只有六个格子
        typedArray.recycle();

        // -1 means the layout attribute was not given, so the built-in layout is used. A custom
        // layout must contain the ids tv_0 up to tv_(length-1) and edit_text_view.
        if(layoutId == -1){
            inflate(context, R.layout.view_verify_code, this);
        }else{
            inflate(context, layoutId, this);
        }

        // Cell i is bound to the view with id tv_i. For example, a length of 4 binds tv_0 to tv_3
        // and leaves tv_4 and tv_5 unused.
        codeViews = new TextView[codeLength];
        for( int i = 0; i < codeLength; i++ ){
            if( i == 0 ) {
                codeViews[0] = findViewById(R.id.tv_0);
            } else if( i == 1 ) {
                codeViews[1] = findViewById(R.id.tv_1);
            } else if( i == 2 ) {
                codeViews[2] = findViewById(R.id.tv_2);
            } else if( i == 3 ) {
                codeViews[3] = findViewById(R.id.tv_3);
            } else if( i == 4 ) {
                codeViews[4] = findViewById(R.id.tv_4);
            } else if( i == 5 ) {
                codeViews[5] = findViewById(R.id.tv_5);
            }
        }
        editText = findViewById(R.id.edit_text_view);
        editText.setCursorVisible(false);
        setupTextWatcher();
    }

    private void setupTextWatcher(){
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                editContent = editText.getText().toString();
                if(listener != null){
                    // Text longer than codeLength still counts as complete, but only its first
                    // codeLength characters are shown in the cells.
                    if (editContent.length() >= codeLength) {
                        listener.onComplete();
                    } else {
                        listener.onIncomplete();
                    }
                }
                // Cells past the end of the text are cleared, so deleting a character empties its
                // cell. For example, text "12" with length 6 fills tv_0 and tv_1 and blanks the
                // other four.
                for(int i = 0; i < codeLength; i++){
                    if(i < editContent.length()){
                        codeViews[i].setText(String.valueOf(editContent.charAt(i)));
                    }else{
                        codeViews[i].setText("");
                    }
                }
            }
        });
    }

    /**
     * The listener is not called when it is set. It is first consulted on the next text change.
     */
    public void setInputCompleteListener(InputCompleteListener listener){
        this.listener = listener;
    }

    public String getEditContent(){
        return editContent;
    }
}
