/*
 * Wraps a view's context in the theme overlay named by materialThemeOverlay, then reapplies the
 * view's own theme attribute on top so that an explicit theme still wins over the overlay.
 */
package ui.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.wordsbyfarber.R;

import androidx.appcompat.view.ContextThemeWrapper;

public final class ThemeOverlayHelper {

    public static final int[] overlayAttrs = new int[] {
        R.attr.materialThemeOverlay
    };

    public static final int[] themeAttrs = new int[] {
        android.R.attr.theme,
        R.attr.theme
    };

    /**
     * Returns the context unchanged when no overlay is set, or when it is already a ContextThemeWrapper with the
     * same overlay, so the same overlay does not stack.
     */
    public static Context wrap(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // The overlay is read together with the default style, so it can come from a style as well
        // as from the layout attributes.
        final TypedArray a = context.obtainStyledAttributes(attrs, overlayAttrs, defStyleAttr, defStyleRes);
        final int materialThemeOverlay = a.getResourceId(0, 0);
        a.recycle();

        final boolean wrapped = (context instanceof ContextThemeWrapper) && ((ContextThemeWrapper) context).getThemeResId() == materialThemeOverlay;

        if (materialThemeOverlay == 0 || wrapped) {
            return context;
        }

        final ContextThemeWrapper contextWrapper = new ContextThemeWrapper(context, materialThemeOverlay);

        final TypedArray ta = context.obtainStyledAttributes(attrs, themeAttrs);
        int themeResId = ta.getResourceId(0, 0);
        final int attrsThemeResId = ta.getResourceId(1, 0);
        ta.recycle();

        // android:theme is preferred; app theme is only the fallback when android:theme is unset.
        if (themeResId == 0) {
            themeResId = attrsThemeResId;
        }

        if (themeResId != 0) {
            // force true lets the theme's values replace those the overlay has already set.
            contextWrapper.getTheme().applyStyle(themeResId, true);
        }
        return contextWrapper;
    }

}
