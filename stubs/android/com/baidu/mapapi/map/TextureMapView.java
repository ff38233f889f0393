// Stand-in for the Baidu map SDK's TextureMapView: the same plain map view as MapView.
package com.baidu.mapapi.map;

import android.content.Context;

public class TextureMapView extends MapView {

    public TextureMapView(Context context, BaiduMapOptions options) {
        super(context, options);
    }
}
