// Stand-in for the Baidu trace SDK's LocationMode: how the trace client locates.
package com.baidu.trace;

public enum LocationMode {
    High_Accuracy
}
