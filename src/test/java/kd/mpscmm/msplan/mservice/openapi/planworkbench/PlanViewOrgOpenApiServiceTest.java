/*
 * Tests listing the orgs of the signed-in user's plan views. The default user gets HQ and F01, in
 * that order, with id, number and name. A user without a plan view gets an empty list instead of a
 * failure.
 */
package kd.mpscmm.msplan.mservice.openapi.planworkbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.orm.DataStore;
import kd.mpscmm.msplan.mservice.openapi.planworkbench.model.PlanViewOrgResult;

class PlanViewOrgOpenApiServiceTest {

    private final PlanViewOrgOpenApiService api = new PlanViewOrgOpenApiService();

    @BeforeEach
    void loadData() throws Exception {
        DataStore.load("stubs/data.json");
    }

    @Test
    void enabledOrgsOfTheUsersPlanViews() {
        PlanViewOrgResult result = api.queryPlanViewOrgs().getData();
        assertEquals(List.of("100000 HQ 总部", "100001 F01 一厂"), result.getOrgs().stream()
                .map(o -> o.getOrgId() + " " + o.getNumber() + " " + o.getName()).collect(Collectors.toList()));
    }

    @Test
    void userWithoutPlanViewGetsEmptyList() {
        // Switches the request context to user 1002 in org 100000, who has no plan view.
        RequestContext.set(new RequestContext(1002L, 100000L));
        assertTrue(api.queryPlanViewOrgs().getData().getOrgs().isEmpty());
    }
}
