// Stand-in for the Baidu trace SDK's entity listener: real-time location and entity list answers.
package com.baidu.trace;

public abstract class OnEntityListener {
    public abstract void onAddEntityCallback(String message);

    public abstract void onQueryEntityListCallback(String message);

    public abstract void onReceiveLocation(TraceLocation location);

    public abstract void onRequestFailedCallback(String message);
}
