// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.operate.result.IOperateInfo: one error or validation message of an operation.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();
}
