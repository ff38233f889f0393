// Stand-in for the Baidu map SDK's OverlayOptions: the base of what can be put on a BaiduMap.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
