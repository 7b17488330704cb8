/*
 * Runs background tasks for bills. The task is created by class name as a Consumer of data ids. It
 * runs at once when the parameter asks for sync, otherwise on the common pool, where a failure is
 * only logged.
 */
package kd.wtc.wtpm.business.signcard.job;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Consumer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.wtc.wtpm.vo.suppleapply.AdDispatchTaskParam;

/**
 * 单据后台任务分发：按类名创建任务（Consumer&lt;Set&lt;Long&gt;&gt;）并处理数据id
 */
public final class BillJobDispatchService {

    private static final Log LOG = LogFactory.getLog(BillJobDispatchService.class);

    private BillJobDispatchService() {
    }

    /**
     * 同步时立即执行，否则后台执行
     */
    public static void dispatchBillTask(AdDispatchTaskParam param) {
        Consumer<Set<Long>> task = createTask(param.getClassName());
        Set<Long> dataIds = param.getDataIds() == null ? new HashSet<>(0) : new HashSet<>(param.getDataIds());
        LOG.info("BillJobDispatchService.dispatchBillTask class:{}, sync:{}, dataIds:{}", param.getClassName(), param.isSync(), dataIds);
        if (param.isSync()) {
            task.accept(dataIds);
            return;
        }
        // 以 execute 方法引用传入：CompletableFuture 在公共池并行度小于 2 时会改用独立线程，而非公共池
        CompletableFuture.runAsync(() -> {
            try {
                task.accept(dataIds);
            } catch (RuntimeException e) {
                LOG.error("BillJobDispatchService.dispatchBillTask task {} failed", param.getClassName(), e);
            }
        }, ForkJoinPool.commonPool()::execute);
    }

    @SuppressWarnings("unchecked")
    private static Consumer<Set<Long>> createTask(String className) {
        try {
            return (Consumer<Set<Long>>) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("创建单据后台任务失败，请稍后再试。",
                "BillJobDispatchService_0", "wtc-wtpm-business", new Object[0])));
        }
    }
}
