// Stand-in for the Kingdee Cosmic platform class kd.bos.exception.BosErrorCode: the platform error codes in use.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode entityMetaDataNotExist = new ErrorCode("bos.entityMetaDataNotExist", "实体元数据%s不存在");
    public static final ErrorCode sQL = new ErrorCode("bos.sQL", "SQL执行错误：%s");
    public static final ErrorCode bOS = new ErrorCode("bos.bOS", "%s");
}
