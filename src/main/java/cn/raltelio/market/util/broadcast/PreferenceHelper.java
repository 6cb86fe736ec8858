package cn.raltelio.market.util.broadcast;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {
	/**
	 * All callers share one private preferences file, raltelio.pre.
	 */
	protected static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("raltelio.pre", Context.MODE_PRIVATE);
	}
}
