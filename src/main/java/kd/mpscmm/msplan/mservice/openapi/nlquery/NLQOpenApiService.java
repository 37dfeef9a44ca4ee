/*
 * Exposes four POST operations under the msplan controller, each forwarding its raw arguments to
 * one NaturalLanguageQueryService held by this instance and wrapping the returned string as the
 * success data. All four use the same error path. Any Exception from the delegate is logged with
 * the operation name and becomes a failure result carrying an empty error code and the exception
 * message, so such exceptions do not propagate to the caller. No input checking happens here, and
 * the required flags on the parameters are only declarations.
 */
package kd.mpscmm.msplan.mservice.openapi.nlquery;

import java.io.Serializable;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.mpscmm.msplan.mservice.nlquery.NaturalLanguageQueryService;

/**
 * 自然语言查询的OpenAPI服务。
 * 提供实体/字段解析与结构化查询执行能力。
 * <p>
 * 该服务通过REST API形式暴露，支持以下功能：
 * <ul>
 *   <li>{@code executeQuery} - 执行结构化JSON查询</li>
 *   <li>{@code resolveEntity} - 中文实体名解析</li>
 *   <li>{@code describeFields} - 获取实体字段详情</li>
 *   <li>{@code resolveFields} - 中文字段名解析</li>
 * </ul>
 */
@ApiController(value = "msplan", desc = "自然语言查询服务")
public class NLQOpenApiService implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Log logger = LogFactory.getLog(NLQOpenApiService.class);

    /**
     * Built once when the controller is constructed and shared by every endpoint call on this
     * instance, so whatever state the delegate keeps is shared across requests.
     */
    private final NaturalLanguageQueryService nlqService = new NaturalLanguageQueryService();

    @ApiPostMapping(value = "executeQuery", desc = "执行自然语言结构化查询", methodParamNames = {"structuredQueryJson"})
    public CustomApiResult<@ApiResponseBody("data") String> executeQuery(
            @ApiParam(value = "结构化查询JSON", required = true) String structuredQueryJson) {
        try {
            // The delegate's string is passed through untouched, so an empty or null result still
            // produces a success result.
            String result = nlqService.executeQueryFromJson(structuredQueryJson);
            return CustomApiResult.success(result);
        } catch (Exception e) {
            logger.error("NLQ OpenAPI executeQuery error", e);
            // The error code is empty, so clients can tell failures apart only by the message
            // text. Throwable.getMessage() may return null, in which case the failure message is
            // null.
            return CustomApiResult.fail("", e.getMessage());
        }
    }

    @ApiPostMapping(value = "resolveEntity", desc = "将中文实体名解析为实体标识编码", methodParamNames = {"entityName"})
    public CustomApiResult<@ApiResponseBody("data") String> resolveEntity(
            @ApiParam(value = "中文实体名", required = true) String entityName) {
        try {
            String result = nlqService.resolveEntity(entityName);
            return CustomApiResult.success(result);
        } catch (Exception e) {
            logger.error("NLQ OpenAPI resolveEntity error", e);
            return CustomApiResult.fail("", e.getMessage());
        }
    }

    @ApiPostMapping(value = "describeFields", desc = "获取实体全部字段的标识、类型与可用查询属性", methodParamNames = {"entityName"})
    public CustomApiResult<@ApiResponseBody("data") String> describeFields(
            @ApiParam(value = "中文实体名", required = true) String entityName) {
        try {
            String result = nlqService.describeEntityFields(entityName);
            return CustomApiResult.success(result);
        } catch (Exception e) {
            logger.error("NLQ OpenAPI describeFields error", e);
            return CustomApiResult.fail("", e.getMessage());
        }
    }

    @ApiPostMapping(value = "resolveFields", desc = "将中文字段名列表解析为字段标识与类型", methodParamNames = {"entityName", "fieldNames"})
    public CustomApiResult<@ApiResponseBody("data") String> resolveFields(
            @ApiParam(value = "中文实体名", required = true) String entityName,
            @ApiParam(value = "中文字段名列表", required = true) List<String> fieldNames) {
        try {
            // The list is forwarded as received, so a null, empty or duplicate-bearing list is
            // handled entirely by the delegate.
            String result = nlqService.resolveFields(entityName, fieldNames);
            return CustomApiResult.success(result);
        } catch (Exception e) {
            logger.error("NLQ OpenAPI resolveFields error", e);
            return CustomApiResult.fail("", e.getMessage());
        }
    }
}
