/*
 * The game surface. It hands the engine its drawing surface through QuadNative as the surface is
 * created, resized and destroyed, and passes key and touch input on to it. It acts as a text
 * editor, so that MainActivity.showKeyboard can bring up the soft keyboard for it.
 */
package io.github.quaritor.razdor;

import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import quad_native.QuadNative;

class QuadSurface extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Focusable in touch mode as well, because key events and the soft keyboard go to the focused
     * view.
     */
    QuadSurface(Context context) {
        super(context);
        getHolder().addCallback(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        QuadNative.surfaceOnSurfaceCreated(holder.getSurface());
    }

    /**
     * Also called when the layout shrinks the surface above the soft keyboard, so the engine
     * learns every new size.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        QuadNative.surfaceOnSurfaceChanged(holder.getSurface(), width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        QuadNative.surfaceOnSurfaceDestroyed(holder.getSurface());
    }

    /**
     * The input method shows only for a view that says it is a text editor.
     */
    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    /**
     * A connection that is not a full editor keeps no text of its own: each character typed on
     * the soft keyboard is sent back to this view as key events.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        return new BaseInputConnection(this, false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        QuadNative.surfaceOnKeyDown(keyCode, event.getUnicodeChar());
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        QuadNative.surfaceOnKeyUp(keyCode, event.getUnicodeChar());
        return true;
    }

    /**
     * A move carries every pointer that is down; any other action concerns the one pointer at the
     * action index.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            for (int i = 0; i < event.getPointerCount(); i++) {
                QuadNative.surfaceOnTouch(action, event.getPointerId(i), event.getX(i), event.getY(i));
            }
        } else {
            int i = event.getActionIndex();
            QuadNative.surfaceOnTouch(action, event.getPointerId(i), event.getX(i), event.getY(i));
        }
        return true;
    }
}
