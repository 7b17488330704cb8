/*
 * Builds the rule-check results of supplement-sign bills: one AdCheckVo per entryentity row, in
 * bill and entry order, holding the bill and entry with their ids. SupSignCheckServiceHandler then
 * sets the pass flags, the messages and the matched quota pool.
 */
package kd.wtc.wtpm.business.signcard;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;

/**
 * 补签规则校验结果的生成
 */
public final class AdCheckService {

    private AdCheckService() {
    }

    /**
     * 为补签单的每条补签信息分录生成一个校验结果
     *
     * @param bills 补签单
     * @return 校验结果，按单据与分录顺序
     */
    public static List<AdCheckVo> genAdCheckVoListForSingleBill(List<DynamicObject> bills) {
        List<AdCheckVo> result = new ArrayList<>(16);
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                AdCheckVo vo = new AdCheckVo();
                vo.setId(bill.getLong("id"));
                vo.setEntryId(entry.getLong("id"));
                vo.setSupSignInfoId(entry.getLong("id"));
                vo.setBillDy(bill);
                vo.setEntryDy(entry);
                result.add(vo);
            }
        }
        return result;
    }
}
