// Stand-in for the Baidu route search's MassTransitRouteResult: only its type is used.
package com.baidu.mapapi.search.route;

public class MassTransitRouteResult {
}
