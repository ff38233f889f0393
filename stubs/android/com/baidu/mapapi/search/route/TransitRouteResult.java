// Stand-in for the Baidu route search's TransitRouteResult: only its type is used.
package com.baidu.mapapi.search.route;

public class TransitRouteResult {
}
