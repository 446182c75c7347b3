// Stands in for the Play billing helper's IabResult (com.android.vending.billing.util).
package com.android.vending.billing.util;

public class IabResult {
    private final int response;

    public IabResult(int response) {
        this.response = response;
    }

    public boolean isSuccess() {
        // 0 is the billing response code for OK.
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
