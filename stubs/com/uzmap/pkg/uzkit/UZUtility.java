// Stand-in for the app engine's utilities: only the unit conversion the module calls.
package com.uzmap.pkg.uzkit;

import android.content.res.Resources;

public class UZUtility {

	public static int dipToPix(int dip) {
		return (int) (dip * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}
}
