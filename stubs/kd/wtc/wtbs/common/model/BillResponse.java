// Stand-in for the attendance base service's bill response: wraps a validation result.
package kd.wtc.wtbs.common.model;

import kd.wtc.wtbs.common.bill.validation.BillValidationResult;

public class BillResponse {

    private final BillValidationResult data;

    private BillResponse(BillValidationResult data) {
        this.data = data;
    }

    public static BillResponse of(BillValidationResult data) {
        return new BillResponse(data);
    }

    public BillValidationResult getData() {
        return data;
    }
}
