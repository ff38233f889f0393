// Stand-in for the Baidu route search's WalkingRouteResult: only its type is used.
package com.baidu.mapapi.search.route;

public class WalkingRouteResult {
}
