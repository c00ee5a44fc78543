/*
 * Builds and maintains a MaterialButton's layered background from the stored shape, tint, stroke,
 * ripple, elevation and inset fields. updateBackground puts a surface-colored stroke under the
 * tinted, stroked fill, wraps both in an inset and a ripple, and installs the result on the
 * button. The other methods either rebuild through updateBackground or patch the drawables it left
 * in layerDrawable. The layer layout differs around API 21, so getMaterialShapeDrawable and
 * getBackgroundShape hold the index rules for both layouts. The fields should be set before
 * updateBackground reads them.
 */
package ui.material.button;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;

import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonAccess;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.ripple.RippleDrawableCompat;
import com.google.android.material.ripple.RippleUtils;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.shape.Shapeable;
import com.wordsbyfarber.R;

public final class MaterialButtonHelper {
    public static final boolean IS_LOLLIPOP;
    public static final boolean IS_LOLLIPOP_BUG;

    public ShapeAppearanceModel shapeAppearanceModel;
    public Drawable tintedBackground;
    public PorterDuff.Mode backgroundTintMode;
    public ColorStateList backgroundTintList;
    public ColorStateList strokeColor;
    public ColorStateList rippleColor;
    /**
     * On API 21 and up this is the RippleDrawable itself, which is a LayerDrawable; below 21 it is
     * the three-layer drawable inside the inset. It stays null until updateBackground runs.
     */
    public LayerDrawable layerDrawable;
    public boolean useMaterialSurface;
    public boolean isBackgroundOverwritten;
    public boolean isBackgroundSet;
    public boolean isCheckable;
    public int elevation;
    public int iconPadding;
    public int strokeWidth;
    public int insetLeft;
    public int insetRight;
    public int insetTop;
    public int insetBottom;

    static {
        final int apiVersion = Build.VERSION.SDK_INT;
        IS_LOLLIPOP = (apiVersion >= Build.VERSION_CODES.LOLLIPOP);
        // True only on API 21 and 22, where setShapeAppearanceModel rebuilds the background
        // instead of updating the shapes in place.
        IS_LOLLIPOP_BUG = (apiVersion >= Build.VERSION_CODES.LOLLIPOP && apiVersion <= Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    public final MaterialButton materialButton;

    public MaterialButtonHelper(final MaterialButton button, final ShapeAppearanceModel shapeAppearanceModel) {
        useMaterialSurface = false;
        isBackgroundOverwritten = false;
        isBackgroundSet = false;

        materialButton = button;
        this.shapeAppearanceModel = shapeAppearanceModel;
    }

    /**
     * inner true selects the surface-stroke drawable at index 0, and false the tinted, stroked one
     * at index 1, in whichever layer drawable holds them.
     */
    public final MaterialShapeDrawable getMaterialShapeDrawable(final boolean inner) {
        MaterialShapeDrawable shapeDrawable = null;
        // With no background built yet this returns null, and setShapeAppearanceModel and
        // updateButtonShapes then skip their updates.
        if (layerDrawable == null || layerDrawable.getNumberOfLayers() <= 0) {
            return null;
        }
        if (IS_LOLLIPOP) {
            // On Lollipop and later the first layer is an inset drawable
            // wrapping the layer drawable that holds both shape drawables
            final InsetDrawable insetDrawable = (InsetDrawable) layerDrawable.getDrawable(0);
            final LayerDrawable layerDrawable = (LayerDrawable) insetDrawable.getDrawable();
            shapeDrawable = (MaterialShapeDrawable) layerDrawable.getDrawable(!inner ? 1 : 0);
        } else {
            shapeDrawable = (MaterialShapeDrawable) layerDrawable.getDrawable(!inner ? 1 : 0);
        }
        return shapeDrawable;
    }

    /**
     * Returns the ripple's shape drawable. On API 21 and up the ripple has two layers, content and
     * mask, so index 1 is the white mask; below 21 the three-layer drawable holds the
     * RippleDrawableCompat at index 2.
     */
    public final Shapeable getBackgroundShape() {
        if (layerDrawable != null && layerDrawable.getNumberOfLayers() > 1) {
            if (layerDrawable.getNumberOfLayers() > 2) {
                return (Shapeable) layerDrawable.getDrawable(2);
            } else {
                return (Shapeable) layerDrawable.getDrawable(1);
            }
        }
        return null;
    }

    public final void setRippleColor(final ColorStateList rippleColor) {
        // Compared by reference, so passing the same ColorStateList instance again does nothing.
        if (this.rippleColor != rippleColor) {
            this.rippleColor = rippleColor;
            // On 21+ the ripple color sits on the RippleDrawable, below that on the
            // RippleDrawableCompat layer. With any other background only the field changes.
            if (MaterialButtonHelper.IS_LOLLIPOP && materialButton.getBackground() instanceof RippleDrawable) {
                ((RippleDrawable) materialButton.getBackground()).setColor(RippleUtils.sanitizeRippleDrawableColor(rippleColor));
            } else if (!MaterialButtonHelper.IS_LOLLIPOP && materialButton.getBackground() instanceof RippleDrawableCompat) {
                ((RippleDrawableCompat) materialButton.getBackground()).setTintList(RippleUtils.sanitizeRippleDrawableColor(rippleColor));
            }
        }
    }

    public final void setShapeAppearanceModel(final ShapeAppearanceModel shapeAppearanceModel) {
        this.shapeAppearanceModel = shapeAppearanceModel;
        // On API 21 and 22 the background is rebuilt unless it was overwritten; the padding is
        // saved first and restored afterwards, since installing a new inset background can change
        // the view's padding.
        if (MaterialButtonHelper.IS_LOLLIPOP_BUG && !isBackgroundOverwritten) {
            final int originalPaddingStart = materialButton.getPaddingStart();
            final int paddingTop = materialButton.getPaddingTop();
            final int originalPaddingEnd = materialButton.getPaddingEnd();
            final int paddingBottom = materialButton.getPaddingBottom();
            this.updateBackground();
            materialButton.setPaddingRelative(originalPaddingStart, paddingTop, originalPaddingEnd, paddingBottom);
        } else {
            // Otherwise the new model is pushed into all three existing shapes; each one is
            // null-checked, so before the first build this only stores the model.
            if (this.getMaterialShapeDrawable(false) != null) {
                this.getMaterialShapeDrawable(false).setShapeAppearanceModel(shapeAppearanceModel);
            }
            if (this.getMaterialShapeDrawable(true) != null) {
                this.getMaterialShapeDrawable(true).setShapeAppearanceModel(shapeAppearanceModel);
            }
            if (this.getBackgroundShape() != null) {
                this.getBackgroundShape().setShapeAppearanceModel(shapeAppearanceModel);
            }
        }
    }

    /**
     * Moves the visible shape by changing the insets and shifts the padding by the same amount, so
     * the content keeps its distance to the shape: insetTop from 6 to 10 with top padding 20 gives
     * padding 24. Padding is read before the rebuild, so any padding the new background would
     * apply is overwritten.
     */
    public final void updateInsets(final int insetTop, final int insetBottom) {
        final int originalPaddingStart = materialButton.getPaddingStart();
        final int paddingTop = materialButton.getPaddingTop();
        final int originalPaddingEnd = materialButton.getPaddingEnd();
        final int paddingBottom = materialButton.getPaddingBottom();
        final int oldInsetTop = this.insetTop;
        final int oldInsetBottom = this.insetBottom;
        this.insetBottom = insetBottom;
        this.insetTop = insetTop;
        if (!this.isBackgroundOverwritten) {
            this.updateBackground();
        }
        materialButton.setPaddingRelative(originalPaddingStart, paddingTop + insetTop - oldInsetTop, originalPaddingEnd, paddingBottom + insetBottom - oldInsetBottom);
    }

    public final void updateBackground() {
        // back is the visible fill: tinted by backgroundTintList, with the tint mode when one is
        // set, and stroked with strokeWidth and strokeColor.
        final MaterialShapeDrawable back = new MaterialShapeDrawable(shapeAppearanceModel);
        back.initializeElevationOverlay(materialButton.getContext());
        DrawableCompat.setTintList(back, backgroundTintList);
        if (backgroundTintMode != null) {
            DrawableCompat.setTintMode(back, backgroundTintMode);
        }
        back.setStrokeWidth(strokeWidth);
        back.setStrokeColor(strokeColor);
        final MaterialShapeDrawable surfaceColorDrawable = new MaterialShapeDrawable(shapeAppearanceModel);
        // The fill is transparent. Only the stroke carries the surface color, which is transparent
        // when useMaterialSurface is off.
        surfaceColorDrawable.setTint(Color.TRANSPARENT);
        final int surfaceColor = this.useMaterialSurface ? MaterialColors.getColor(materialButton, R.attr.colorSurface) : Color.TRANSPARENT;
        surfaceColorDrawable.setStrokeWidth(strokeWidth);
        surfaceColorDrawable.setStrokeColor(ColorStateList.valueOf(surfaceColor));
        Drawable internalBackground;
        if (MaterialButtonHelper.IS_LOLLIPOP) {
            tintedBackground = new MaterialShapeDrawable(shapeAppearanceModel);
            // The white fill only marks the area the ripple is confined to; this mask is also what
            // getBackgroundShape returns on API 21 and up.
            DrawableCompat.setTint(this.tintedBackground, Color.WHITE);
            // Layout on API 21 and up: the ripple's content is an inset around [surface stroke,
            // back], and the mask is its second layer.
            final RippleDrawable rippleDrawable = new RippleDrawable(RippleUtils.sanitizeRippleDrawableColor(rippleColor), new InsetDrawable(new LayerDrawable(new Drawable[]{surfaceColorDrawable, back}), insetLeft, insetTop, insetRight, insetBottom), this.tintedBackground);
            internalBackground = rippleDrawable;
            layerDrawable = rippleDrawable;
        }
        else {
            tintedBackground = new RippleDrawableCompat(shapeAppearanceModel);
            DrawableCompat.setTintList(this.tintedBackground, RippleUtils.sanitizeRippleDrawableColor(rippleColor));
            // The assignment inside the constructor call stores the inner [surface stroke, back,
            // ripple] drawable in layerDrawable, so getMaterialShapeDrawable finds the shapes at
            // indices 0 and 1 without unwrapping the inset.
            internalBackground = new InsetDrawable(layerDrawable = new LayerDrawable(new Drawable[] { surfaceColorDrawable, back, tintedBackground}), insetLeft, insetTop, insetRight, insetBottom);
        }
        MaterialButtonAccess.setInternalBackground(materialButton, internalBackground);
        // Elevation is set after installing because the lookup reads the layerDrawable just
        // replaced; it goes on back only.
        final MaterialShapeDrawable materialShapeDrawable = getMaterialShapeDrawable(false);
        if (materialShapeDrawable != null) {
            materialShapeDrawable.setElevation(elevation);
        }
    }

    /**
     * Applies the stroke to the button's shape drawable and the surface-colored stroke to the
     * shape drawable below it, if both are present.
     */
    public final void updateButtonShapes() {
        // Patches the current drawables rather than rebuilding, so it does nothing before
        // updateBackground has run; the surface stroke follows the same color rule as in
        // updateBackground.
        final MaterialShapeDrawable materialShapeDrawable = getMaterialShapeDrawable(false);
        final MaterialShapeDrawable surfaceColorDrawable = getMaterialShapeDrawable(true);
        if (materialShapeDrawable != null) {
            materialShapeDrawable.setStrokeWidth(strokeWidth);
            materialShapeDrawable.setStrokeColor(strokeColor);
            if (surfaceColorDrawable != null) {
                final int surfaceColor = useMaterialSurface ? MaterialColors.getColor(materialButton, R.attr.colorSurface) : Color.TRANSPARENT;
                surfaceColorDrawable.setStrokeWidth(strokeWidth);
                surfaceColorDrawable.setStrokeColor(ColorStateList.valueOf(surfaceColor));
            }
        }
    }

}
