// Stand-in of the platform type kd.bos.entity.operate.result.OperateErrorInfo, written from this module's calls.
package kd.bos.entity.operate.result;

public class OperateErrorInfo extends OperateInfo {
    public OperateErrorInfo(String message, Object pkValue) {
        super(message, pkValue);
    }
}
