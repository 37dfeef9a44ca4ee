/*
 * Tests filterBill, a generic bill query taking nine positional arguments. By the calls below they
 * are: entity, bill number, name, org number, material code, field list, two paging values and
 * extra filters. The data map carries the row list plus totalCount, hasMore and orgFiltered.
 * Reference fields come back as nested maps of strings, and entry fields as a list of maps under
 * the entry key.
 */
package kd.mpscmm.msplan.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.DataStore;

class BillQueryApiServiceTest {

    private final BillQueryApiService api = new BillQueryApiService();

    @BeforeEach
    void loadData() throws Exception {
        DataStore.load("stubs/data.json");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(CustomApiResult<Map<String, Object>> result) {
        assertTrue(result.getStatus(), result.getMessage());
        // The unchecked cast relies on the list key holding row maps.
        return (List<Map<String, Object>>) result.getData().get("list");
    }

    @Test
    void materialByNameAndUseOrgIsPaged() {
        // Name 电机 in org HQ matches two materials (totalCount 2). With paging values 1 and 2, a
        // single row, M002, comes back and hasMore is true.
        CustomApiResult<Map<String, Object>> result = api.filterBill("bd_material", null, "电机", "HQ", null, null, "1", "2", null);
        List<Map<String, Object>> list = list(result);
        assertEquals(1, list.size());
        assertEquals("M002", list.get(0).get("number"));
        // Without a field list, createorg comes back as a map of id, number and name strings.
        assertEquals(Map.of("id", "100000", "number", "HQ", "name", "总部"), list.get(0).get("createorg"));
        assertEquals(2L, result.getData().get("totalCount"));
        assertEquals(true, result.getData().get("hasMore"));
        assertEquals(true, result.getData().get("orgFiltered"));
        // Without the name filter, HQ holds three materials.
        assertEquals(3L, api.filterBill("bd_material", null, null, "HQ", null, null, null, null, null).getData().get("totalCount"));
    }

    @Test
    void extraFiltersUseLikeAndIn() {
        // The like and in filters combine, and in takes a comma list with spaces trimmed. The ??
        // filter changes nothing here: only M002 is left, with only its number field.
        List<Map<String, Object>> list = list(api.filterBill("bd_material", null, null, null, null, "number", null, null,
                List.of(Map.of("field", "name", "op", "like", "value", "电机"),
                        Map.of("field", "number", "op", "in", "value", "M002, M003"),
                        Map.of("field", "number", "op", "??", "value", "x"))));
        assertEquals(List.of(Map.of("number", "M002")), list);
    }

    @Test
    void bomByMaterialCode() {
        // A material code on a BOM entity filters by that material. A path through two references,
        // materialid.createorg.number, comes back as one flat key.
        List<Map<String, Object>> list = list(api.filterBill("pdm_mftbom", null, null, null, "M001",
                "number,materialid.createorg.number", null, null, null));
        assertEquals(1, list.size());
        assertEquals("BOM-001", list.get(0).get("number"));
        assertEquals("HQ", list.get(0).get("materialid.createorg.number"));
        // An unknown material code is 400, and so is a material code on bd_material.
        assertEquals("400", api.filterBill("pdm_mftbom", null, null, null, "M999", null, null, null, null).getErrorCode());
        assertEquals("400", api.filterBill("bd_material", null, null, null, "M001", null, null, null, null).getErrorCode());
    }

    @Test
    void orderWithReferenceAndEntryPaths() {
        // Header paths such as org.number stay flat keys. Entry paths nest: each entry row becomes
        // a map with material as a number-only map and qty as a string.
        List<Map<String, Object>> list = list(api.filterBill("pom_mftorder", "MO-001", null, null, null,
                "billno,org.number,treeentryentity.material.number,treeentryentity.qty", null, null, null));
        assertEquals(1, list.size());
        assertEquals("HQ", list.get(0).get("org.number"));
        assertEquals(List.of(Map.of("material", Map.of("number", "M001"), "qty", "10"),
                Map.of("material", Map.of("number", "M002"), "qty", "5")), list.get(0).get("treeentryentity"));
        list = list(api.filterBill("pom_mftorder", "MO-002", null, null, null,
                "treeentryentity.material.status,treeentryentity.material", null, null, null));
        assertEquals(List.of(Map.of("material", Map.of("id", "3", "number", "M003", "name", "螺丝", "status", "C"))),
                list.get(0).get("treeentryentity"));
    }

    @Test
    void refusedEntityUserOrOrg() {
        // bd_customer, org F01 and user 1002 each give 403, while the unknown org number NOPE
        // gives 400.
        assertEquals("403", api.filterBill("bd_customer", null, null, null, null, null, null, null, null).getErrorCode());
        assertEquals("403", api.filterBill("bd_material", null, null, "F01", null, null, null, null, null).getErrorCode());
        assertEquals("400", api.filterBill("bd_material", null, null, "NOPE", null, null, null, null, null).getErrorCode());
        RequestContext.set(new RequestContext(1002L, 100000L));
        assertEquals("403", api.filterBill("bd_material", null, null, null, null, null, null, null, null).getErrorCode());
    }
}
