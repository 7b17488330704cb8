// Stand-in for the attendance base service's bill types.
package kd.wtc.wtbs.common.enums.bill;

import kd.bos.dataentity.resource.ResManager;

public enum BillTypeEnum {

    SUPPLEMENTBILL("补签单", "BillTypeEnum_0");

    private final String billName;

    private final String nameKey;

    BillTypeEnum(String billName, String nameKey) {
        this.billName = billName;
        this.nameKey = nameKey;
    }

    public String getBillName() {
        return ResManager.loadKDString(billName, nameKey, "wtc-wtbs-common", new Object[0]);
    }
}
