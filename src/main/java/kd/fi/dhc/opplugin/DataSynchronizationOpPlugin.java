/*
 * Operation plug-in that, after the operation transaction, collects the operated bills' primary
 * keys and passes them with the bill type to DataSynchronizationExecutor.
 */
package kd.fi.dhc.opplugin;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.fi.dhc.enums.DataSynTypeEnum;
import kd.fi.dhc.executor.DataSynchronizationExecutor;

/**
 * 操作业务规则“数据同步”（dhc_datasynchronization）：绑定的操作执行后，把操作的单据同步到我的报账
 */
public class DataSynchronizationOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        // An empty operation has nothing to sync.
        if (bills.length == 0) {
            return;
        }
        // Keys keep operation order and duplicates collapse.
        Set<Object> ids = Arrays.stream(bills).map(DynamicObject::getPkValue).collect(Collectors.toCollection(LinkedHashSet::new));
        // The first entity's type name is used for all ids, and the executor's exceptions
        // propagate out of this plug-in.
        new DataSynchronizationExecutor(bills[0].getDataEntityType().getName(), ids, DataSynTypeEnum.SYN_DATA).execute();
    }
}
