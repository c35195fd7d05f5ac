/*
 * Declares no methods at all, which leaves every TabHost call to its real code.
 */
package com.norvirix.treasuremonitor;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host setting for the start and the tests: Robolectric's own TabHost shadow keeps tabs in a list
 * of its own and puts no indicator in the TabWidget, whose titles the app relabels. These empty
 * shadows take its place, so that the real TabHost and TabSpec run, as on a device.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /**
     * Nested beside the TabHost shadow and just as empty, so that TabSpec's own code runs as well.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
