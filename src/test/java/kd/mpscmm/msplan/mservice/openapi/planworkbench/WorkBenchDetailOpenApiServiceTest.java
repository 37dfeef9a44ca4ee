/*
 * Tests fetching a workbench scheme by number. The outer CustomApiResult wraps a
 * WorkBenchDetailOpenApiModel whose data is a JSON string holding values, planPeriods and columns.
 * A failure is reported twice, on the outer result and inside the model, with the same code.
 */
package kd.mpscmm.msplan.mservice.openapi.planworkbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.DataStore;
import kd.mpscmm.msplan.webapi.model.WorkBenchDetailOpenApiModel;

class WorkBenchDetailOpenApiServiceTest {

    private final WorkBenchDetailOpenApiService api = new WorkBenchDetailOpenApiService();

    @BeforeEach
    void loadData() throws Exception {
        DataStore.load("stubs/data.json");
    }

    @Test
    void schemeDetailsAsJson() {
        CustomApiResult<WorkBenchDetailOpenApiModel<String>> result = api.getDetailsByPlanSchemeNumber("WBS-001");
        assertTrue(result.getStatus() && result.getData().isSuccess());
        JSONObject detail = JSON.parseObject(result.getData().getData());
        // The four-number rows are compared as a whole, order included. Their last two numbers
        // equal the per-period sums in the query test, for example 100 and 50 for M001's planned
        // order quantity.
        assertEquals(JSON.parseArray("[[1,801,100,50],[2,801,30,0],[1,802,20,5],[3,802,8,0]]"), detail.getJSONArray("values"));
        assertEquals("2026-12-15", detail.getJSONArray("planPeriods").getJSONObject(1).getString("startDate"));
        // The second period starts 2026-12-15 and is flagged as not complete.
        assertFalse(detail.getJSONArray("planPeriods").getJSONObject(1).getBooleanValue("complete"));
        assertEquals("物料", detail.getJSONArray("columns").getJSONObject(0).getString("fieldName"));
    }

    @Test
    void unknownSchemeOrNoFinishedRunFailsInsideTheModel() {
        // The blank number takes the same path as the unknown and unfinished schemes and gives
        // msplan.100004, not a separate validation code.
        for (String number : new String[]{"WBS-404", "WBS-002", ""}) {
            CustomApiResult<WorkBenchDetailOpenApiModel<String>> result = api.getDetailsByPlanSchemeNumber(number);
            assertEquals("msplan.100004", result.getErrorCode());
            assertEquals("msplan.100004", result.getData().getErrorCode());
            assertFalse(result.getData().isSuccess());
        }
    }
}
