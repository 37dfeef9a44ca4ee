/*
 * Serves a single endpoint that checks the scheme number is present, asks a new
 * WorkBenchDetailServiceImpl for the detail string, and wraps it in a WorkBenchDetailOpenApiModel
 * success. A missing argument and a null detail both return code msplan.100004 through
 * getFailResult, which puts the error on the outer result and also inside the data model.
 * Exceptions from the service are not caught here.
 */
package kd.mpscmm.msplan.mservice.openapi.planworkbench;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.mpscmm.msplan.mservice.service.planworkbench.WorkBenchDetailServiceImpl;
import kd.mpscmm.msplan.webapi.model.WorkBenchDetailOpenApiModel;

/**
 * 计划工作台公开服务接口
 */
@ApiController(value = "msplan", desc = "计划工作台接口")
public class WorkBenchDetailOpenApiService
{

    /**
     * 根据计划工作台方案编码查询计划工作台展示的数据
     *
     * @param plannSchemeNumber 计划工作台方案编码
     * @return 计划工作台展示数据WorkBenchDetailOpenApiModel
     */
    @ApiPostMapping("getDetailsByPlanSchemeNumber")
    public CustomApiResult<WorkBenchDetailOpenApiModel<String>> getDetailsByPlanSchemeNumber(
            @ApiParam(value = "计划工作台方案编码")  String plannSchemeNumber)
    {
        // Only null and zero length are rejected. A whitespace-only value such as "  " has length
        // 2 and reaches the service.
        if(plannSchemeNumber == null || plannSchemeNumber.length() == 0){
            String errorString = ResManager.loadKDString("请输入参数：计划工作台方案编码。", "WorkBenchDetailOpenApiService",
                    "mpscmm-msplan-webapi");
            return getFailResult("msplan.100004", errorString);
        }
        // A new instance is created on every call, so nothing is shared between requests at this
        // level.
        WorkBenchDetailServiceImpl workBenchService = new WorkBenchDetailServiceImpl();
        String detail = workBenchService.getDetailsByPlanSchemeNumber(plannSchemeNumber);
        // Only null counts as "no data for this scheme". An empty string is still returned as a
        // success.
        if(detail != null){
            WorkBenchDetailOpenApiModel<String> result = WorkBenchDetailOpenApiModel
                    .success(detail);
            return CustomApiResult.success(result);
        }
        return getFailResult("msplan.100004", ResManager.loadKDString("此方案未查询到相关数据", "WorkBenchDetailOpenApiService_1",
                "mpscmm-msplan-webapi"));
    }



    /**
     * 获取失败结果
     * @param errorCode 错误码
     * @param errorMessage 错误信息
     * @return CustomApiResult<WorkBenchDetailOpenApiModel<String>>
     */
    private CustomApiResult<WorkBenchDetailOpenApiModel<String>> getFailResult(String errorCode, String errorMessage){
        CustomApiResult<WorkBenchDetailOpenApiModel<String>> result = CustomApiResult.fail(errorCode, errorMessage);
        // The same code and message are copied into the data payload, so clients that read only
        // data still see the failure.
        result.setData(WorkBenchDetailOpenApiModel.fail(errorCode, errorMessage));
        return result;
    }



}
