/*
 * Sees key events before the input method handles them. When Back is released, it passes this
 * field and its current text to the registered listener, then hands the event to the normal
 * EditText handling.
 */
package com.dradevio.quarorix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that tells its listener when the keyboard is closed with Back, with the text typed so
 * far.
 */
public class EditTextBackEvent extends EditText {

    private EditTextImeBackListener onImeBack;

    public EditTextBackEvent(Context context) {
        super(context);
    }

    public EditTextBackEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
        onImeBack = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the release is reported, so one Back press gives one call; with no listener set,
        // nothing is reported.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && onImeBack != null) {
            onImeBack.onImeBack(this, getText().toString());
        }
        // The event is not consumed here, so the listener call leaves Back's usual effect to the
        // superclass.
        return super.onKeyPreIme(keyCode, event);
    }

    public interface EditTextImeBackListener {
        void onImeBack(EditTextBackEvent editText, String text);
    }
}
