/*
 * Tests the calculation log query. The query helper sets the log entity and run number on a
 * CalcLogQueryParam. The result gives the status name, plan program number, start time, total time
 * and exception steps of one run. Refused requests give codes msplan.300000 to 300005.
 */
package kd.mpscmm.msplan.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.DataStore;
import kd.mpscmm.msplan.webapi.model.CalcLogQueryParam;
import kd.mpscmm.msplan.webapi.model.CalcLogQueryResult;

class CalcLogQueryOpenApiServiceTest {

    private final CalcLogQueryOpenApiService api = new CalcLogQueryOpenApiService();

    @BeforeEach
    void loadData() throws Exception {
        DataStore.load("stubs/data.json");
    }

    private CustomApiResult<CalcLogQueryResult> query(String logEntity, String calcNumber) {
        CalcLogQueryParam param = new CalcLogQueryParam();
        param.setLogEntity(logEntity);
        param.setCalcNumber(calcNumber);
        return api.queryCalcLog(param);
    }

    @Test
    void errorStopListsFailedSteps() {
        // Run MPS-0002 ended in 异常终止 and lists two exception steps in order. The second, 计算中断, has
        // step seq "3" as a string.
        CalcLogQueryResult result = query("mps_plancaculate_log", "MPS-0002").getData();
        assertEquals("异常终止", result.getCalcStatusName());
        assertEquals("901", result.getPlanProgramNumber());
        // The start time is formatted as yyyy-MM-dd HH:mm:ss.
        assertEquals("2026-12-03 08:00:00", result.getStartDate());
        List<CalcLogQueryResult.ExceptionItem> items = result.getExceptionInfos();
        assertEquals(2, items.size());
        assertEquals("物料M003缺少BOM，无法展开下级需求", items.get(0).getDetail());
        assertEquals("计算中断", items.get(1).getDetail());
        assertEquals("3", items.get(1).getStepSeq());
    }

    @Test
    void finishedRunHasNoExceptions() {
        CalcLogQueryResult result = query("mps_plancaculate_log", "MPS-0003").getData();
        assertEquals("已完成", result.getCalcStatusName());
        // BigDecimal equals compares scale too, so the total time must come back as 25.5, not
        // 25.50.
        assertEquals(new BigDecimal("25.5"), result.getTotalTime());
        assertTrue(result.getExceptionInfos().isEmpty());
    }

    @Test
    void latestRunWhenNoNumberGiven() {
        // A blank or null run number picks the latest run of that log entity: MPS-0004 and
        // MRP-0002.
        assertEquals("MPS-0004", query("mps_plancaculate_log", " ").getData().getCalcNumber());
        CalcLogQueryResult mrp = query("mrp_caculate_log", null).getData();
        assertEquals("MRP-0002", mrp.getCalcNumber());
        assertEquals("手工终止", mrp.getCalcStatusName());
        // This MRP run has no plan program number, so the value is null.
        assertNull(mrp.getPlanProgramNumber());
    }

    @Test
    void refusedRequests() {
        // Blank log entity gives 300001, mrp_nolog gives 300002, bd_material gives 300003 and the
        // unknown run MPS-9999 gives 300004.
        assertEquals("msplan.300001", query(" ", null).getErrorCode());
        assertEquals("msplan.300002", query("mrp_nolog", null).getErrorCode());
        assertEquals("msplan.300003", query("bd_material", null).getErrorCode());
        assertEquals("msplan.300004", query("mps_plancaculate_log", "MPS-9999").getErrorCode());
        CalcLogQueryParam param = new CalcLogQueryParam();
        param.setLogEntity("mps_plancaculate_log");
        param.setOrgNumber("F01");
        // Org F01 gives 300000. The org is then cleared so that plan number 903 alone is tested,
        // giving 300005.
        assertEquals("msplan.300000", api.queryCalcLog(param).getErrorCode());
        param.setOrgNumber(null);
        param.setPlanNumber("903");
        assertEquals("msplan.300005", api.queryCalcLog(param).getErrorCode());
    }
}
