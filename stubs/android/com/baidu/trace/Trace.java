// Stand-in for the Baidu trace SDK's Trace: which entity a trace records.
package com.baidu.trace;

import android.content.Context;

public class Trace {
    final String entityName;

    /**
     * serviceId and traceType, which the SDK uses, are ignored.
     */
    public Trace(Context context, long serviceId, String entityName, int traceType) {
        this.entityName = entityName;
    }
}
