/*
 * Static helpers that set a BottomAppBar's ambient or spot outline shadow colour to 0, a fully
 * transparent ARGB value, hiding that shadow part.
 */
package com.github.ss.app.ui;

import com.google.android.material.bottomappbar.BottomAppBar;

/**
 * 将 BottomAppBar 的阴影颜色设为透明
 */
public abstract class BottomAppBarUtils {
    public static void clearAmbientShadow(BottomAppBar bottomAppBar) {
        bottomAppBar.setOutlineAmbientShadowColor(0);
    }

    public static void clearSpotShadow(BottomAppBar bottomAppBar) {
        bottomAppBar.setOutlineSpotShadowColor(0);
    }
}
