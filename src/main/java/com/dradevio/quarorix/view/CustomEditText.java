/*
 * Holds at most one KeyImeChange listener, replaced on each setter call, and reports to it from
 * onKeyPreIme.
 */
package com.dradevio.quarorix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * Customized EditText that forwards pre-IME key events (such as <Back>) to a listener
 */

public class CustomEditText extends EditText {

    private static final String TAG = "CustomEditText";
    private KeyImeChange keyImeChangeListener;

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setKeyImeChangeListener(KeyImeChange listener) {
        keyImeChangeListener = listener;
    }

    public interface KeyImeChange {
        void onKeyIme(int keyCode, KeyEvent event);
    }

    /**
     * Each pre-IME key event, including Back, goes to the listener when one is set. Returning
     * false lets normal handling continue, so the listener cannot consume the event.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyImeChangeListener != null) {
            keyImeChangeListener.onKeyIme(keyCode, event);
        }
        return false;
    }
}
