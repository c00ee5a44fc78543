/*
 * Sits in MaterialButton's own package so that outside code can call its package-private
 * background setter.
 */
package com.google.android.material.button;

import android.graphics.drawable.Drawable;

/**
 * Reaches MaterialButton's package-private setInternalBackground for the project's
 * MaterialButtonHelper.
 */
public final class MaterialButtonAccess {
    private MaterialButtonAccess() {
    }

    public static void setInternalBackground(final MaterialButton button, final Drawable background) {
        button.setInternalBackground(background);
    }
}
