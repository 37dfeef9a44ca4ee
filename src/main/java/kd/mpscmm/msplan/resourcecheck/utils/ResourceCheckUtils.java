/*
 * Static helpers for operation errors: one joins every error or validation message of an operation
 * result into lines (empty when there is none), the other folds line breaks and runs of blanks into
 * single spaces and trims, giving an empty text for null. A null result is not checked and throws.
 */
package kd.mpscmm.msplan.resourcecheck.utils;

import java.util.stream.Collectors;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 操作结果错误信息工具
 */
public final class ResourceCheckUtils {

    private ResourceCheckUtils() {
    }

    /**
     * 拼接操作结果的全部错误或校验信息，每条一行；无则为空串
     */
    public static String getErrorMsg(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
                .collect(Collectors.joining("\n"));
    }

    /**
     * 将换行及连续空白合为一个空格并去除首尾空白；null 为空串
     */
    public static String cleanErrorMessage(String message) {
        return message == null ? "" : message.replaceAll("\\s+", " ").trim();
    }
}
