/*
 * Checks the project's MaterialButtonHelper and ThemeOverlayHelper on real views under the app
 * theme in Robolectric. The button tests build a helper with a red stroke of width 4, then inspect
 * the background it installs and the padding it shifts. The theme tests build attribute sets by
 * hand and check, through the resolved isLightTheme value, which theme wrap applies. Picasso is
 * reset after each test, as in AppTest.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.wordsbyfarber.R;

import de.afarber.AppTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ui.material.button.MaterialButtonHelper;
import ui.theme.ThemeOverlayHelper;

@RunWith(RobolectricTestRunner.class)
public class MaterialHelpersTest {
    /**
     * Wraps the Application in AppTheme so that MaterialButton finds the theme attributes it
     * reads.
     */
    final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    @After
    public void clearPicasso() throws Exception {
        AppTest.clearPicasso();
    }

    MaterialButtonHelper helper(final MaterialButton button) {
        final MaterialButtonHelper helper = new MaterialButtonHelper(button, ShapeAppearanceModel.builder().build());
        helper.strokeColor = ColorStateList.valueOf(Color.RED);
        helper.strokeWidth = 4;
        return helper;
    }

    @Test
    public void buttonBackgroundLayersTakeStrokeAndShape() {
        final MaterialButton button = new MaterialButton(context);
        final MaterialButtonHelper helper = helper(button);
        helper.updateBackground();
        assertTrue(button.getBackground() instanceof RippleDrawable);
        // getMaterialShapeDrawable(false) gives the drawable that carries the stroke; the true one
        // is expected to have stroke color 0.
        final MaterialShapeDrawable shape = helper.getMaterialShapeDrawable(false);
        assertEquals(4f, shape.getStrokeWidth(), 0f);
        assertEquals(Color.RED, shape.getStrokeColor().getDefaultColor());
        assertEquals(0, helper.getMaterialShapeDrawable(true).getStrokeColor().getDefaultColor());
        final ShapeAppearanceModel rounded = ShapeAppearanceModel.builder().setAllCornerSizes(9f).build();
        // One new model must reach the stroke shape, the other shape and the background shape, all
        // as the same instance.
        helper.setShapeAppearanceModel(rounded);
        assertSame(rounded, shape.getShapeAppearanceModel());
        assertSame(rounded, helper.getMaterialShapeDrawable(true).getShapeAppearanceModel());
        assertSame(rounded, helper.getBackgroundShape().getShapeAppearanceModel());
    }

    @Test
    public void updateInsetsMovesThePaddingByTheInsetChange() {
        final MaterialButton button = new MaterialButton(context);
        final MaterialButtonHelper helper = helper(button);
        helper.insetTop = 6;
        helper.insetBottom = 6;
        button.setPaddingRelative(1, 20, 1, 20);
        // Expected shift: the top moves by 2 − 6 = −4, from 20 to 16; the bottom by 9 − 6 = +3,
        // from 20 to 23; the start stays 1.
        helper.updateInsets(2, 9);
        assertEquals(16, button.getPaddingTop());
        assertEquals(23, button.getPaddingBottom());
        assertEquals(1, button.getPaddingStart());
    }

    static boolean isLight(final Context context) {
        final TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.isLightTheme, value, true);
        // With resolveRefs true, data holds the final boolean, and nonzero means light.
        return value.data != 0;
    }

    static AttributeSet attrs(final String overlay, final String androidTheme, final String appTheme) {
        // Each attribute is added only when given, so a null stands for leaving it out of the XML.
        final org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        if (overlay != null) {
            builder.addAttribute(R.attr.materialThemeOverlay, overlay);
        }
        if (androidTheme != null) {
            builder.addAttribute(android.R.attr.theme, androidTheme);
        }
        if (appTheme != null) {
            builder.addAttribute(R.attr.theme, appTheme);
        }
        return builder.build();
    }

    @Test
    public void themeOverlayWrapsOnceForTheSameOverlay() {
        final AttributeSet dark = attrs("@style/ThemeOverlay.AppCompat.Dark", null, null);
        final Context wrapped = ThemeOverlayHelper.wrap(context, dark, 0, 0);
        // The overlay's style reference resolves to its resource id, which the wrapper must carry.
        assertEquals(R.style.ThemeOverlay_AppCompat_Dark, ((androidx.appcompat.view.ContextThemeWrapper) wrapped).getThemeResId());
        assertFalse(isLight(wrapped));
        // Wrapping again with the same overlay returns the context unchanged, and no overlay at
        // all returns the input.
        assertSame(wrapped, ThemeOverlayHelper.wrap(wrapped, dark, 0, 0));
        assertSame(context, ThemeOverlayHelper.wrap(context, attrs(null, null, null), 0, 0));
    }

    @Test
    public void androidThemeComesBeforeTheAppTheme() {
        final String light = "@style/ThemeOverlay.AppCompat.Light";
        final String dark = "@style/ThemeOverlay.AppCompat.Dark";
        // Expected order: android:theme over the app's theme over the overlay; an overlay of light
        // with an app theme of dark still comes out dark.
        assertFalse(isLight(ThemeOverlayHelper.wrap(context, attrs(light, dark, light), 0, 0)));
        assertFalse(isLight(ThemeOverlayHelper.wrap(context, attrs(light, null, dark), 0, 0)));
        assertTrue(isLight(ThemeOverlayHelper.wrap(context, attrs(light, null, null), 0, 0)));
    }
}
