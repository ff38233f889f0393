// Stand-in for the Baidu route search's BikingRoutePlanOption: start and end of a biking search.
package com.baidu.mapapi.search.route;

public class BikingRoutePlanOption {
    PlanNode start;
    PlanNode end;

    public BikingRoutePlanOption from(PlanNode start) {
        this.start = start;
        return this;
    }

    public BikingRoutePlanOption to(PlanNode end) {
        this.end = end;
        return this;
    }
}
