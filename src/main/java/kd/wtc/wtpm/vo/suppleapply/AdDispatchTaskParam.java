/*
 * Parameter of BillJobDispatchService.dispatchBillTask: the task's class name, the data ids it
 * handles, and whether it runs at once instead of in the background.
 */
package kd.wtc.wtpm.vo.suppleapply;

import java.util.Set;

/**
 * 单据后台任务分发参数
 */
public class AdDispatchTaskParam {

    /**
     * 任务类名
     */
    private String className;

    /**
     * 任务处理的数据id
     */
    private Set<Long> dataIds;

    /**
     * 是否同步执行
     */
    private boolean sync;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public Set<Long> getDataIds() {
        return dataIds;
    }

    public void setDataIds(Set<Long> dataIds) {
        this.dataIds = dataIds;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }
}
