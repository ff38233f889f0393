// Stand-in for the Baidu route search's IndoorRouteResult: only its type is used.
package com.baidu.mapapi.search.route;

public class IndoorRouteResult {
}
