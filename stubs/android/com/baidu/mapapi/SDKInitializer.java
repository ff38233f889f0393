// Stand-in for the Baidu map SDK's initializer: the stand-in map loads no engine or tiles.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    /** Nothing to load: the stand-in map draws no tiles. */
    public static void initialize(Context context) {
    }
}
