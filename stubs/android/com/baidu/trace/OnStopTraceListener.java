// Stand-in for the Baidu trace SDK's stop listener.
package com.baidu.trace;

public interface OnStopTraceListener {
    void onStopTraceSuccess();

    void onStopTraceFailed(int status, String message);
}
