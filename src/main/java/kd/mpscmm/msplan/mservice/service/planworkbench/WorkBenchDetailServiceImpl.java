package kd.mpscmm.msplan.mservice.service.planworkbench;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.orm.query.QFilter;
import kd.mpscmm.common.planscheme.model.Keyindicator;
import kd.mpscmm.common.planscheme.model.PlanDimension;
import kd.mpscmm.common.planscheme.model.PlanPeriod;

/**
 * 计划工作台明细服务
 */
public class WorkBenchDetailServiceImpl {

    public Map<String, Object> getDetailsByPlanPeriod(List<PlanDimension> dims, List<Keyindicator> keyIndicators,
            List<PlanPeriod> periods, Date planDate, Function<Keyindicator, QFilter> filterProvider) {
        throw new UnsupportedOperationException();
    }

    public String getDetailsByPlanSchemeNumber(String number) {
        throw new UnsupportedOperationException();
    }
}
