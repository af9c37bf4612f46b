package com.normera.mutepro;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps the tabs to itself and adds no tab views to the
 * TabWidget; this one lets the real TabHost run, so the tabs are drawn and clicked as on a device.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /**
     * TabSpec gets an empty shadow as well, so its real methods run too.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
