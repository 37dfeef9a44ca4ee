/*
 * Tests the per-period detail query of the plan workbench. The param helper builds a request with
 * the material dimension, the given key indicators, two December 2026 periods and plan date
 * 2026-12-05. The rows helper flattens each result row into the material display value, the
 * indicator display value and one quantity per period. Tests check the sums, narrowing by material
 * ids, and the error code of each refused request.
 */
package kd.mpscmm.msplan.mservice.openapi.planworkbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.DataStore;
import kd.mpscmm.msplan.mservice.openapi.planworkbench.model.KeyIndicatorParam;
import kd.mpscmm.msplan.mservice.openapi.planworkbench.model.PlanDimensionParam;
import kd.mpscmm.msplan.mservice.openapi.planworkbench.model.PlanPeriodParam;
import kd.mpscmm.msplan.mservice.openapi.planworkbench.model.WorkBenchDetailQueryParam;
import kd.mpscmm.msplan.mservice.openapi.planworkbench.model.WorkBenchDetailQueryResult;

class WorkBenchDetailQueryOpenApiServiceTest {

    private final WorkBenchDetailQueryOpenApiService api = new WorkBenchDetailQueryOpenApiService();

    @BeforeEach
    void loadData() throws Exception {
        DataStore.load("stubs/data.json");
    }

    /** 维度 material，给定关键数据，两期：12-01~12-14、12-15~12-31，计划日期 12-05 */
    private static WorkBenchDetailQueryParam param(String... keyIndicators) {
        WorkBenchDetailQueryParam param = new WorkBenchDetailQueryParam();
        PlanDimensionParam dim = new PlanDimensionParam();
        dim.setNumber("material");
        // Wrapped in an ArrayList because refusedRequests appends a blank dimension, and adding to
        // List.of would throw.
        param.setPlanDimensions(new ArrayList<>(List.of(dim)));
        List<KeyIndicatorParam> kis = new ArrayList<>();
        for (String number : keyIndicators) {
            KeyIndicatorParam ki = new KeyIndicatorParam();
            ki.setNumber(number);
            kis.add(ki);
        }
        param.setKeyIndicators(kis);
        param.setPlanPeriods(List.of(period("2026-12-01", "2026-12-14"), period("2026-12-15", "2026-12-31")));
        param.setPlanDate("2026-12-05");
        return param;
    }

    private static PlanPeriodParam period(String start, String end) {
        PlanPeriodParam period = new PlanPeriodParam();
        // The start date also serves as the period name.
        period.setName(start);
        period.setStartDate(start);
        period.setEndDate(end);
        return period;
    }

    /** 每行：物料显示值 关键数据显示值 各期数量 */
    private static List<String> rows(CustomApiResult<WorkBenchDetailQueryResult> result) {
        assertTrue(result.getStatus(), result.getMessage());
        // Row maps are keyed by each period's id, so the quantities are read in the order the
        // result lists its periods.
        List<String> periodKeys = result.getData().getPlanPeriods().stream().map(p -> p.getId()).collect(Collectors.toList());
        // Quantities are cast to BigDecimal, and stripTrailingZeros with toPlainString turns, say,
        // 100.00 into 100, so the expected strings carry no scale.
        return result.getData().getRows().stream().map(r -> r.get("material_dimDisplayValue") + " " + r.get("keyindicator_dimDisplayValue")
                + periodKeys.stream().map(k -> " " + ((BigDecimal) r.get(k)).stripTrailingZeros().toPlainString()).collect(Collectors.joining()))
                .collect(Collectors.toList());
    }

    @Test
    void sumsTheLatestFinishedRunPerMaterialIndicatorAndPeriod() {
        CustomApiResult<WorkBenchDetailQueryResult> result = api.queryDetailsByPlanPeriod(param("KI-PO", "KI-MPS"));
        // Rows group by indicator in request order, then by material. KI-PO gives M001 100/50 and
        // M002 30/0; KI-MPS gives M001 20/5 and M003 8/0. A period without quantity shows 0.
        assertEquals(List.of("M001 计划订单量 100 50", "M002 计划订单量 30 0", "M001 MPS计划量 20 5", "M003 MPS计划量 8 0"), rows(result));
        List<WorkBenchDetailQueryResult.ColumnInfo> columns = result.getData().getColumns();
        // Columns run dimension, indicator, then one column per period.
        assertEquals(List.of("dim", "keyindicator", "period", "period"),
                columns.stream().map(c -> c.getColType()).collect(Collectors.toList()));
        assertEquals("bd_material", columns.get(0).getEntityKey());
        assertEquals("2026-12-15", columns.get(3).getPeriodStart());
        // The dimension column holds the material id as a string, 1 for M001.
        assertEquals("1", result.getData().getRows().get(0).get("material"));
    }

    @Test
    void materialIdsNarrowRowsAndIndicatorWithoutSourceReadsNothing() {
        WorkBenchDetailQueryParam param = param("KI-PO", "KI-MPS", "KI-NODS");
        // Material ids 2 and 3 keep only the M002 and M003 rows; KI-NODS is accepted but adds no
        // row.
        param.setMaterialIds(List.of(2L, 3L));
        assertEquals(List.of("M002 计划订单量 30 0", "M003 MPS计划量 8 0"), rows(api.queryDetailsByPlanPeriod(param)));
    }

    @Test
    void refusedRequests() {
        // An unknown indicator and a date with slashes instead of dashes both give msplan.300001.
        assertEquals("msplan.300001", api.queryDetailsByPlanPeriod(param("KI-PO", "KI-XX")).getErrorCode());
        WorkBenchDetailQueryParam badDate = param("KI-PO");
        badDate.setPlanDate("2026/12/05");
        assertEquals("msplan.300001", api.queryDetailsByPlanPeriod(badDate).getErrorCode());
        WorkBenchDetailQueryParam blankDim = param("KI-PO");
        blankDim.getPlanDimensions().add(new PlanDimensionParam());
        // A dimension without a number is reported by its 1-based position, 第2个 for the one
        // appended second.
        assertTrue(api.queryDetailsByPlanPeriod(blankDim).getMessage().contains("第2个"));
        WorkBenchDetailQueryParam noRun = param("KI-PO");
        noRun.setMpsSchemeNumber("902");
        // MPS scheme 902 gives msplan.300004.
        assertEquals("msplan.300004", api.queryDetailsByPlanPeriod(noRun).getErrorCode());
        WorkBenchDetailQueryParam otherOrg = param("KI-PO");
        otherOrg.setOrgNumber("F01");
        // Org F01 gives msplan.300003, while F02 gives msplan.300000, the same code as user 1002
        // below.
        assertEquals("msplan.300003", api.queryDetailsByPlanPeriod(otherOrg).getErrorCode());
        otherOrg.setOrgNumber("F02");
        assertEquals("msplan.300000", api.queryDetailsByPlanPeriod(otherOrg).getErrorCode());
        CustomApiResult<WorkBenchDetailQueryResult> noQty = api.queryDetailsByPlanPeriod(param("KI-NOQTY"));
        assertEquals("msplan.300002", noQty.getErrorCode());
        // KI-NOQTY fails with msplan.300002, and its number appears in the message.
        assertTrue(noQty.getMessage().contains("KI-NOQTY"));
        RequestContext.set(new RequestContext(1002L, 100000L));
        assertEquals("msplan.300000", api.queryDetailsByPlanPeriod(param("KI-PO")).getErrorCode());
    }
}
