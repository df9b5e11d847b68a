/*
 * The root layout, which keeps the game surface above the soft keyboard. Once MainActivity turns
 * on immersive or full-screen mode with setDecorFitsSystemWindows(false), the window no longer
 * resizes for the keyboard, so this layout pads its bottom by the keyboard's inset instead. The
 * surface's new size then reaches the engine through QuadSurface.
 */
package io.github.quaritor.razdor;

import android.content.Context;
import android.os.Build;
import android.view.WindowInsets;
import android.widget.FrameLayout;

class ResizingLayout extends FrameLayout {
    ResizingLayout(Context context) {
        super(context);
    }

    /**
     * Runs on every insets change. The keyboard's inset can be read on its own only from API 30;
     * below that adjustResize resizes the window.
     */
    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= 30) {
            setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), insets.getInsets(WindowInsets.Type.ime()).bottom);
        }
        return super.onApplyWindowInsets(insets);
    }
}
