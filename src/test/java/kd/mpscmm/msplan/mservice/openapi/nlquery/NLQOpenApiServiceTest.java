/*
 * Tests the natural-language query service against the rows of the data file. It covers three
 * steps: resolving an entity from a Chinese name, describing and resolving that entity's fields,
 * and running a structured JSON query. Every call returns a CustomApiResult whose data is a JSON
 * string. The data helper checks the status and parses that string. assertFailure checks for a
 * failed status and that the message contains the given words.
 */
package kd.mpscmm.msplan.mservice.openapi.nlquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.DataStore;

class NLQOpenApiServiceTest {

    private final NLQOpenApiService api = new NLQOpenApiService();

    @BeforeEach
    void loadData() throws Exception {
        // Reloads the data file before every test, so each test starts from the same rows.
        DataStore.load("stubs/data.json");
    }

    private static JSONObject data(CustomApiResult<String> result) {
        // Uses the service's own message as the assertion text, so a failed call shows why before
        // any parsing is tried.
        assertTrue(result.getStatus(), result.getMessage());
        return JSON.parseObject(result.getData());
    }

    private static void assertFailure(CustomApiResult<String> result, String... words) {
        assertFalse(result.getStatus());
        // Every word must appear in the message; for an ambiguous name the tests pass the
        // candidate numbers they expect the message to offer.
        Arrays.stream(words).forEach(w -> assertTrue(result.getMessage().contains(w), result.getMessage()));
    }

    @Test
    void resolveEntityPrefersExactName() {
        // A name that matches one entity gives its number, here 物料 to bd_material and 工单 to
        // pom_mftorder.
        assertEquals("bd_material", data(api.resolveEntity("物料")).getString("entityNumber"));
        assertEquals("pom_mftorder", data(api.resolveEntity("工单")).getString("entityNumber"));
        // 计划 matches more than one entity, so the call fails and the message names both
        // candidates; 客户 fails with the name echoed back.
        assertFailure(api.resolveEntity("计划"), "mrp_planorder", "msplan_planview");
        assertFailure(api.resolveEntity("客户"), "客户");
    }

    @Test
    void describeFieldsListsEntryAndBasedataFields() {
        JSONArray fields = data(api.describeFields("生产工单")).getJSONArray("fields");
        // The work order lists six fields in a fixed order. Index 4 is the entry's material, keyed
        // as entry.field, and index 3 is a date.
        assertEquals(6, fields.size());
        JSONObject material = fields.getJSONObject(4);
        assertEquals("treeentryentity.material", material.getString("key"));
        assertEquals("basedata", material.getString("type"));
        assertEquals("bd_material", material.getString("refEntity"));
        // A basedata field offers number and name sub-paths for querying, each built on its full
        // dotted key.
        assertEquals(List.of("treeentryentity.material.number", "treeentryentity.material.name"), material.getJSONArray("queryProps"));
        assertEquals("date", fields.getJSONObject(3).getString("type"));
    }

    @Test
    void resolveFieldsGivesKeysAndTypes() {
        // Fields come back in request order, and an unknown name still gets a slot with a null key
        // rather than failing the whole call.
        JSONArray fields = data(api.resolveFields("物料", List.of("编码", "创建组织", "不存在的字段"))).getJSONArray("fields");
        assertEquals("number", fields.getJSONObject(0).getString("key"));
        assertEquals("text", fields.getJSONObject(0).getString("type"));
        assertEquals("createorg", fields.getJSONObject(1).getString("key"));
        assertEquals("basedata", fields.getJSONObject(1).getString("type"));
        assertTrue(fields.getJSONObject(2).containsKey("key"));
        assertEquals(null, fields.getJSONObject(2).getString("key"));
        // 状态 matches two fields, so the call fails and names both enable and status.
        assertFailure(api.resolveFields("物料", List.of("状态")), "enable", "status");
    }

    @Test
    void executeQueryRunsStructuredQuery() {
        // The filters are name like 电机, createorg.number = HQ and number in a comma list. Sorting
        // by number descending with limit 1 leaves only M002, and "as org" renames the org column.
        // The entity is given by its Chinese name.
        JSONObject result = data(api.executeQuery("{\"entity\":\"物料\",\"fields\":[\"number\",\"createorg.name as org\"],"
                + "\"filters\":[{\"field\":\"name\",\"op\":\"like\",\"value\":\"电机\"},{\"field\":\"createorg.number\",\"op\":\"=\",\"value\":\"HQ\"},"
                + "{\"field\":\"number\",\"op\":\"in\",\"value\":\"M001,M002,M003\"}],\"orderBy\":\"number desc\",\"limit\":1}"));
        assertEquals("bd_material", result.getString("entityNumber"));
        assertEquals(1, result.getIntValue("count"));
        assertEquals(JSON.parseObject("{\"number\":\"M002\",\"org\":\"总部\"}"), result.getJSONArray("rows").getJSONObject(0));
        // A JSON array value filters on an entry field and gives one row per matching entry.
        // Materials 1 and 3 keep MO-001's qty 10 and MO-002's qty 8, so MO-001's second entry
        // (M002, qty 5) is dropped.
        JSONObject entries = data(api.executeQuery("{\"entity\":\"pom_mftorder\",\"fields\":[\"billno\",\"treeentryentity.qty as qty\"],"
                + "\"filters\":[{\"field\":\"treeentryentity.material\",\"op\":\"in\",\"value\":[1,3]}],\"orderBy\":\"billno\"}"));
        assertEquals(JSON.parseArray("[{\"billno\":\"MO-001\",\"qty\":10},{\"billno\":\"MO-002\",\"qty\":8}]"), entries.getJSONArray("rows"));
    }

    @Test
    void executeQueryRefusesBadRequests() {
        // An unknown operator, a missing entity and missing fields each fail with a message naming
        // the part at fault.
        assertFailure(api.executeQuery("{\"entity\":\"bd_material\",\"fields\":[\"number\"],\"filters\":[{\"field\":\"number\",\"op\":\"~\",\"value\":\"x\"}]}"), "~");
        assertFailure(api.executeQuery("{\"fields\":[\"number\"]}"), "entity");
        assertFailure(api.executeQuery("{\"entity\":\"bd_material\"}"), "fields");
    }
}
