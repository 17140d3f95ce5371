/*
 * Checks that ScreenUtils' constants and its hasNavigationBar promise agree. The height is the
 * platform dimension navigation_bar_height in pixels divided by display density, giving dp. The
 * flag is false while the real display height equals the visible frame's bottom, and true once it
 * is 48 px taller.
 */
package com.torrerio.tocmobile.rnutils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;

import com.torrerio.tocmobile.JsSide;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScreenUtilsTest {
    @Rule
    public final JsSide js = new JsSide();

    @Test
    public void constantsGiveTheNavigationBarFlagAndHeightInDp() throws Exception {
        ScreenUtils screen = js.module("ScreenUtils");
        Map<String, Object> constants = screen.getConstants();
        float pixels = js.activity.getResources().getDimensionPixelSize(
                js.activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android"));
        assertEquals(pixels / js.activity.getResources().getDisplayMetrics().density,
                (float) constants.get("NAVIGATION_BAR_HEIGHT"), 1e-3);
        // Robolectric's default display has no gap below the visible frame, so no bar is reported.
        assertEquals(false, constants.get("HAS_NAVIGATION_BAR"));
        JsSide.Result flag = new JsSide.Result();
        screen.hasNavigationBar(flag.promise);
        assertEquals(false, flag.get());

        Rect frame = new Rect();
        js.activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // A real height 48 px past the frame's bottom is what counts as a navigation bar.
        shadowOf(js.activity.getWindowManager().getDefaultDisplay()).setRealHeight(frame.bottom + 48);
        // getConstants is read again here, and it must reflect the changed display rather than an
        // earlier value.
        assertEquals(true, screen.getConstants().get("HAS_NAVIGATION_BAR"));
        JsSide.Result taller = new JsSide.Result();
        screen.hasNavigationBar(taller.promise);
        assertEquals(true, taller.get());
    }
}
