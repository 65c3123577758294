/*
 * Registers empty Robolectric shadows for the three tab classes, so no shadow method replaces
 * their framework code.
 */
package com.telsaVex.postalcodesearch;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host set-up, not app code: Robolectric's own shadows of TabActivity, TabHost and TabSpec are
 * fakes that leave Search without a real TabHost. These empty shadows, named in
 * robolectric.properties, take their place so that the framework's own code runs.
 */
public class TabShadows
{
	/**
	 * TabActivity extends ActivityGroup, so its shadow extends that class's shadow and keeps the
	 * activity handling Robolectric adds there.
	 */
	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ShadowActivityGroup
	{
	}

	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup
	{
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow
	{
	}
}
