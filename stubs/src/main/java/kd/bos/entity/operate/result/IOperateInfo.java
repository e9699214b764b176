// Stand-in of the platform type kd.bos.entity.operate.result.IOperateInfo, written from this module's calls.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();

    Object getPkValue();
}
