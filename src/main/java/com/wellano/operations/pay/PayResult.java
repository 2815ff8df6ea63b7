/*
 * Wraps the payment result map and copies its status and result entries into fields at
 * construction. A null map leaves both getters returning null.
 */
package com.wellano.operations.pay;

import java.util.Map;

/**
 * The result map of Alipay's PayTask.payV2: "resultStatus" ("9000" = paid), "result" and "memo".
 */
public class PayResult {
    private final Map<String, String> raw;
    private String resultStatus;
    private String result;

    public PayResult(Map<String, String> raw) {
        this.raw = raw;
        parse();
    }

    /**
     * Because this is public, a later call reads the same map again.
     */
    public void parse() {
        if (raw == null) return;
        resultStatus = raw.get("resultStatus");
        result = raw.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultInfo() {
        return result;
    }
}
