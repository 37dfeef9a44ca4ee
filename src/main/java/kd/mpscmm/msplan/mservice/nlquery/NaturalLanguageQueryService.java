package kd.mpscmm.msplan.mservice.nlquery;

import java.util.List;

/**
 * 自然语言查询服务
 */
public class NaturalLanguageQueryService {

    public String executeQueryFromJson(String json) {
        throw new UnsupportedOperationException();
    }

    public String resolveEntity(String name) {
        throw new UnsupportedOperationException();
    }

    public String describeEntityFields(String name) {
        throw new UnsupportedOperationException();
    }

    public String resolveFields(String entityName, List<String> fieldNames) {
        throw new UnsupportedOperationException();
    }
}
