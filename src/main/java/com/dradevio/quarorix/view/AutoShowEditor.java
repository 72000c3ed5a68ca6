/*
 * Shows a read-only TextView and swaps it for an EditTextBackEvent when tapped, so only one of the
 * two is a child at a time. Tapping the passive view calls showEditor, whose focus request reaches
 * onFocusChange, which opens the soft keyboard. The IME Done action swaps the views back, clears
 * the editor and hands the entered text to every OnTextValidatedListener. An IME back press only
 * forwards the editor's text to OnEditorBackListeners, and cancelEdit swaps back without notifying
 * anyone.
 */
package com.dradevio.quarorix.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class AutoShowEditor extends LinearLayout implements
        View.OnClickListener,
        View.OnFocusChangeListener,
        TextView.OnEditorActionListener,
        EditTextBackEvent.EditTextImeBackListener {

    /**
     * Used for resources and system services.
     */
    protected Context context;
    /**
     * This view will be shown by default, and the textEditor will be hidden
     */
    protected TextView passiveView;
    /**
     * This view will be automatically shown on click,
     * and will redirect your click to the textEditor.
     * The textEditor view should not be already added to view layout (otherwise an exception will be trigger).
     */
    protected EditTextBackEvent textEditor;

    /**
     * Lists allow several listeners, and the set methods add to them rather than replace.
     */
    protected ArrayList<OnTextValidatedListener> textValidatedListeners;
    private ArrayList<OnEditorBackListener> editorBackListeners;

    public AutoShowEditor(Context context, AttributeSet attrs, TextView passiveView, EditTextBackEvent textEditor) {
        super(context, attrs);
        this.context = context;
        this.passiveView = passiveView;
        this.textEditor = textEditor;

        textValidatedListeners = new ArrayList<>();
        editorBackListeners = new ArrayList<>();

        // The editor's callbacks are wired once here, to the editor passed in.
        textEditor.setOnFocusChangeListener(this);
        textEditor.setOnEditorActionListener(this);
        textEditor.setOnEditTextImeBackListener(this);
        passiveView.setOnClickListener(this);

        this.addView(passiveView);
    }

    @Override
    public void onClick(View view) {
        if (view == passiveView) {
            showEditor();
        }
    }

    public void showEditor() {
        this.removeView(passiveView);
        this.addView(textEditor);
        // The focus request triggers onFocusChange, which shows the keyboard.
        textEditor.requestFocus();
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (
                view == textEditor
                        && hasFocus
                        && context.getResources().getConfiguration().keyboard == Configuration.KEYBOARD_NOKEYS) {
            showKeyboard();
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // The text is read before the editor is cleared below; otherwise listeners would
            // receive an empty string.
            String editorText = textEditor.getText().toString();
            if (context.getResources().getConfiguration().keyboard == Configuration.KEYBOARD_NOKEYS) {
                hideKeyboard();
            }
            this.removeView(textEditor);
            this.addView(passiveView);
            textEditor.setText("");
            handled = true;
            notifyTextValidated(editorText);
        }
        // Any other action returns false, so the default handling still runs.
        return handled;
    }

    protected void showKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(textEditor, InputMethodManager.SHOW_IMPLICIT);
    }

    protected void hideKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(textEditor.getWindowToken(), 0);
    }

    /**
     * Passes this widget as the view. A listener that was added twice is called twice.
     */
    public void notifyTextValidated(String text) {
        for (OnTextValidatedListener validatedListener : textValidatedListeners) {
            validatedListener.onTextValidation(this, text);
        }
    }

    public void notifyEditorBack(String text) {
        for (OnEditorBackListener editorBackListener : editorBackListeners) {
            editorBackListener.onEditorBack(this, text);
        }
    }

    public void setOnTextValidatedListener(OnTextValidatedListener validatedListener) {
        textValidatedListeners.add(validatedListener);
    }

    public void removeOnTextValidatedListener(OnTextValidatedListener validatedListener) {
        // ArrayList.remove drops only the first matching entry.
        textValidatedListeners.remove(validatedListener);
    }

    public void setOnEditorBackListener(OnEditorBackListener editorBackListener) {
        editorBackListeners.add(editorBackListener);
    }

    public void removeOnEditorBackListener(OnEditorBackListener editorBackListener) {
        editorBackListeners.remove(editorBackListener);
    }

    @Override
    public void onImeBack(EditTextBackEvent editText, String string) {
        // Does not swap the views back; a listener can call cancelEdit for that.
        notifyEditorBack(string);
    }

    /**
     * Unlike the Done path, this keeps the editor's text and notifies no listener.
     */
    public void cancelEdit() {
        this.removeView(textEditor);
        this.addView(passiveView);
    }

    public TextView getPassiveView() {
        return passiveView;
    }

    public void setPassiveView(TextView passiveView) {
        // Only the field changes; the child already in the layout and the constructor's listener
        // wiring stay as they were.
        this.passiveView = passiveView;
    }

    public EditTextBackEvent getTextEditor() {
        return textEditor;
    }

    public void setTextEditor(EditTextBackEvent textEditor) {
        // Only the field changes; the old editor keeps this widget's listeners and the new one
        // gets none.
        this.textEditor = textEditor;
    }

    public interface OnTextValidatedListener {
        void onTextValidation(View view, String editedText);
    }

    public interface OnEditorBackListener {
        void onEditorBack(AutoShowEditor autoShowEditor, String text);
    }

}
