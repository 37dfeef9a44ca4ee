/*
 * Response bean of the workbench scheme query: a success flag with the data, or an error code and
 * message built by its fail factory. It holds values only and has no logic.
 */
package kd.mpscmm.msplan.webapi.model;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 计划工作台公开接口返回模型
 */
@ApiModel
public class WorkBenchDetailOpenApiModel<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam("是否成功")
    private boolean success;

    @ApiParam("错误码")
    private String errorCode;

    @ApiParam("错误信息")
    private String errorMessage;

    @ApiParam("数据")
    private T data;

    public static <T> WorkBenchDetailOpenApiModel<T> success(T data) {
        WorkBenchDetailOpenApiModel<T> model = new WorkBenchDetailOpenApiModel<>();
        model.success = true;
        model.data = data;
        return model;
    }

    public static <T> WorkBenchDetailOpenApiModel<T> fail(String errorCode, String errorMessage) {
        WorkBenchDetailOpenApiModel<T> model = new WorkBenchDetailOpenApiModel<>();
        model.errorCode = errorCode;
        model.errorMessage = errorMessage;
        return model;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public T getData() {
        return data;
    }
}
