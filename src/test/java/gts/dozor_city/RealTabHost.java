package gts.dozor_city;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part: Robolectric's own TabHost shadow keeps the tabs in a list and adds no indicator
 * views to the TabWidget. These empty shadows (robolectric.properties) let the real TabHost and
 * TabSpec run, as on a device.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
