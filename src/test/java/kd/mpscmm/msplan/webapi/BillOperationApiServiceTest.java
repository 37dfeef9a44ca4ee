/*
 * Tests submit, audit, unaudit, unsubmit and delete on work orders by bill number, reading
 * billstatus back through BusinessDataServiceHelper. The statuses seen are: submit gives B, audit
 * gives C, unaudit takes C back to A, and unsubmit leaves A. Error codes are strings: 400 for
 * blank input, 404 when no code matches, and 500 for an unknown entity or a failed operation.
 */
package kd.mpscmm.msplan.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class BillOperationApiServiceTest {

    private final BillOperationApiService api = new BillOperationApiService();

    @BeforeEach
    void loadData() throws Exception {
        // Reloads before every test, since tests here change statuses and delete MO-004.
        DataStore.load("stubs/data.json");
    }

    private static String status(String billno) {
        // Looks up one work order by billno and returns its status letter.
        return BusinessDataServiceHelper.loadSingle("pom_mftorder", new QFilter("billno", "=", billno).toArray())
                .getString("billstatus");
    }

    @Test
    void statusCycleSkipsMissingCodes() {
        // Codes are split on commas and trimmed. The blank piece is skipped and MO-404 matches
        // nothing, so count is 1 and numbers holds MO-001 alone.
        CustomApiResult<Map<String, Object>> result = api.submit("pom_mftorder", "MO-001, ,MO-404");
        assertTrue(result.getStatus());
        assertEquals(1, result.getData().get("count"));
        assertEquals(List.of("MO-001"), result.getData().get("numbers"));
        assertEquals("B", status("MO-001"));
        assertTrue(api.audit("pom_mftorder", "MO-001").getStatus());
        assertEquals("C", status("MO-001"));
        assertTrue(api.unaudit("pom_mftorder", "MO-001").getStatus());
        assertEquals("A", status("MO-001"));
        assertTrue(api.unsubmit("pom_mftorder", "MO-002").getStatus());
        assertEquals("A", status("MO-002"));
    }

    @Test
    void failedOperationCarriesEachBillsErrorOnOneLine() {
        CustomApiResult<Map<String, Object>> result = api.audit("pom_mftorder", "MO-001,MO-004");
        assertFalse(result.getStatus());
        assertEquals("500", result.getErrorCode());
        // The message starts with 审核失败: and names every failing bill, joined without a newline.
        assertTrue(result.getMessage().startsWith("审核失败: "), result.getMessage());
        assertTrue(result.getMessage().contains("MO-001") && result.getMessage().contains("MO-004"), result.getMessage());
        assertFalse(result.getMessage().contains("\n"));
    }

    @Test
    void blankOrUnknownInputIsRefused() {
        // A blank entity, or a code list of only commas and spaces, is 400. Codes that all miss
        // are 404, and an unknown entity is 500.
        assertEquals("400", api.submit("", "MO-001").getErrorCode());
        assertEquals("400", api.submit("pom_mftorder", " , ").getErrorCode());
        assertEquals("404", api.submit("pom_mftorder", "X1,X2").getErrorCode());
        assertEquals("500", api.submit("no_entity", "X1").getErrorCode());
    }

    @Test
    void deleteRemovesBillInStatusA() {
        assertTrue(api.deleteBill("pom_mftorder", "MO-004").getStatus());
        // After deletion loadSingle returns null for MO-004.
        assertNull(BusinessDataServiceHelper.loadSingle("pom_mftorder", new QFilter("billno", "=", "MO-004").toArray()));
    }
}
