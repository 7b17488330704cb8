// Stand-in for the attendance base service's bill validation result: the entry errors of bills.
package kd.wtc.wtbs.common.bill.validation;

import java.util.ArrayList;
import java.util.List;

public class BillValidationResult {

    private final List<EntryError> entryErrors = new ArrayList<>();

    /**
     * @param index 分录行下标（从 0 起，未知为 -1）
     * @param promptMsg 附带的提示信息，可为 null
     */
    public void addEntryError(int index, long billId, long billEntryId, String errorMsg, String promptMsg) {
        entryErrors.add(new EntryError(index, billId, errorMsg, promptMsg));
    }

    public void merge(BillValidationResult other) {
        if (other != null) {
            entryErrors.addAll(other.entryErrors);
        }
    }

    public List<EntryError> getEntryErrors() {
        return entryErrors;
    }

    /**
     * 一条分录错误
     */
    public static class EntryError {

        private final int index;

        private final long billId;

        private String errorMsg;

        private final String promptMsg;

        EntryError(int index, long billId, String errorMsg, String promptMsg) {
            this.index = index;
            this.billId = billId;
            this.errorMsg = errorMsg;
            this.promptMsg = promptMsg;
        }

        public int getIndex() {
            return index;
        }

        public long getBillId() {
            return billId;
        }

        public String getErrorMsg() {
            return errorMsg;
        }

        public void setErrorMsg(String errorMsg) {
            this.errorMsg = errorMsg;
        }

        public String getPromptMsg() {
            return promptMsg;
        }
    }
}
