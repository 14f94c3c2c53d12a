/*
 * Stand-in for the cocos2d-x engine's helper, which is not in this repository: it keeps only the
 * folder where the game keeps its files, learnt from the activity that starts the game.
 */
package org.cocos2dx.lib;

import android.content.Context;

public class Cocos2dxHelper {
	private static String sRealPath = "";

	public static void init(Context context) {
		sRealPath = context.getFilesDir().getAbsolutePath() + "/";
	}

	public static String getRealPath() {
		return sRealPath;
	}
}
