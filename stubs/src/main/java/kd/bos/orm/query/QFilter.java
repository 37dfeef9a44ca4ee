/* Stand-in of the host platform: a filter on a field path, joined to others by and. */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.orm.DataStore;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /**
     * This stub can join conditions only by and, while the platform's QFilter also offers or.
     */
    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** 本条件及 and 条件的字段路径 */
    public List<String> paths() {
        List<String> paths = new ArrayList<>(List.of(property));
        ands.forEach(f -> paths.addAll(f.paths()));
        return paths;
    }

    /** values 给出路径在行上的取值；任一取值满足即满足 */
    public boolean test(Function<String, List<Object>> values) {
        boolean ok = values.apply(property).stream().anyMatch(v -> test(v, cp, value));
        return ok && ands.stream().allMatch(f -> f.test(values));
    }

    private static boolean test(Object v, String cp, Object x) {
        switch (cp) {
            case "=":
                return DataStore.compare(v, x) == 0;
            case "!=":
                return DataStore.compare(v, x) != 0;
            case "like":
                String regex = Arrays.stream(String.valueOf(x).split("%", -1)).map(Pattern::quote)
                        .reduce((a, b) -> a + ".*" + b).orElse("");
                return v != null && x != null && Pattern.compile(regex, Pattern.DOTALL).matcher(v.toString()).matches();
            case "in":
                Collection<?> items = x instanceof Collection ? (Collection<?>) x : Arrays.asList((Object[]) x);
                return items.stream().anyMatch(e -> DataStore.compare(v, e) == 0);
            case ">":
            case ">=":
            case "<":
            case "<=":
                if (v == null || x == null) {
                    return false;
                }
                int c = DataStore.compare(v, x);
                return ">".equals(cp) ? c > 0 : ">=".equals(cp) ? c >= 0 : "<".equals(cp) ? c < 0 : c <= 0;
            default:
                // Any operator outside this list throws here, though the platform accepts more,
                // such as not in.
                throw new IllegalArgumentException("unsupported operator: " + cp);
        }
    }
}
