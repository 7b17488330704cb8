/*
 * Base class of the sign-card bill operations. After the transaction it records the ids of the
 * operation's bills in billIdList, for subclasses that act on them.
 */
package kd.wtc.wtpm.opplugin.web.signcardapply.bill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;

/**
 * 签卡申请单操作基类
 */
public class SignCardApplyOp extends HRCoreBaseBillOp {

    /**
     * 本次操作的单据id，事务结束后填入
     */
    protected List<Long> billIdList = new ArrayList<>(16);

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        billIdList = Arrays.stream(args.getDataEntities()).map(bill -> bill.getLong("id")).collect(Collectors.toList());
    }
}
