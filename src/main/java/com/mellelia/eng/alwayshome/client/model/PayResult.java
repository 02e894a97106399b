package com.mellelia.eng.alwayshome.client.model;

/**
 * Alipay's answer, "resultStatus={9000};memo={...};result={...}": 9000 paid, 8000 pending.
 */
public class PayResult {
    private String resultStatus;
    private String result;
    private String memo;

    public PayResult(String rawResult) {
        // A null answer leaves all three fields null, as does a key missing from the answer.
        if (rawResult == null) return;
        for (String part : rawResult.split(";")) {
            if (part.startsWith("resultStatus")) resultStatus = valueOf(part, "resultStatus");
            // Matched with "=" because "resultStatus" also starts with "result".
            if (part.startsWith("result=")) result = valueOf(part, "result");
            if (part.startsWith("memo")) memo = valueOf(part, "memo");
        }
    }

    private static String valueOf(String content, String key) {
        String prefix = key + "={";
        int start = content.indexOf(prefix);
        // The value runs to the last closing brace of the part, e.g. memo={a}b} gives a}b; a part
        // without "={" gives "".
        int end = content.lastIndexOf("}");
        return start < 0 || end < start ? "" : content.substring(start + prefix.length(), end);
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    public String getMemo() {
        return memo;
    }
}
