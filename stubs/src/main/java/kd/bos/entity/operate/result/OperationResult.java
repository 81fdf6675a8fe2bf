// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.operate.result.OperationResult: the outcome of an operation: success, errors, saved pks.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private final List<IOperateInfo> allErrorOrValidateInfo = new ArrayList<>();
    private final List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return allErrorOrValidateInfo;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }
}
