/*
 * Stand-in of the host platform: its OpenAPI gateway. Loads the data file (-Ddata, default
 * stubs/data.json), registers the project's @ApiController classes and serves each @ApiPostMapping
 * method as POST http://localhost:{port}/kapi/v2/{controller}/{mapping} (-Dport, default 8080).
 */
package kd.bos.openapi;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.DataStore;
import kd.mpscmm.msplan.mservice.openapi.nlquery.NLQOpenApiService;
import kd.mpscmm.msplan.mservice.openapi.planworkbench.PlanViewOrgOpenApiService;
import kd.mpscmm.msplan.mservice.openapi.planworkbench.WorkBenchDetailOpenApiService;
import kd.mpscmm.msplan.mservice.openapi.planworkbench.WorkBenchDetailQueryOpenApiService;
import kd.mpscmm.msplan.webapi.BillOperationApiService;
import kd.mpscmm.msplan.webapi.BillQueryApiService;
import kd.mpscmm.msplan.webapi.CalcLogQueryOpenApiService;

public final class OpenApiServer {
    private static final String PREFIX = "/kapi/v2/";

    private static final Object[] CONTROLLERS = {new BillOperationApiService(), new BillQueryApiService(),
            new CalcLogQueryOpenApiService(), new NLQOpenApiService(), new PlanViewOrgOpenApiService(),
            new WorkBenchDetailOpenApiService(), new WorkBenchDetailQueryOpenApiService()};

    private OpenApiServer() {
    }

    public static void main(String[] args) throws IOException {
        DataStore.load(System.getProperty("data", "stubs/data.json"));
        start(Integer.getInteger("port", 8080));
    }

    public static HttpServer start(int port) throws IOException {
        Map<String, Object[]> routes = new HashMap<>();
        for (Object controller : CONTROLLERS) {
            String prefix = controller.getClass().getAnnotation(ApiController.class).value() + "/";
            for (Method m : controller.getClass().getMethods()) {
                if (m.isAnnotationPresent(ApiPostMapping.class)) {
                    routes.put(prefix + m.getAnnotation(ApiPostMapping.class).value(), new Object[]{controller, m});
                }
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PREFIX, exchange -> {
            Object[] route = routes.get(exchange.getRequestURI().getPath().substring(PREFIX.length()));
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (route == null || !"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 404, CustomApiResult.fail("404", "no api " + exchange.getRequestURI().getPath()));
                return;
            }
            try {
                answer(exchange, 200, invoke(route[0], (Method) route[1], body));
            } catch (InvocationTargetException e) {
                answer(exchange, 500, CustomApiResult.fail("500", String.valueOf(e.getCause())));
            } catch (Exception e) {
                answer(exchange, 400, CustomApiResult.fail("400", String.valueOf(e)));
            }
        });
        server.start();
        return server;
    }

    /** 绑定请求体：唯一的 @ApiModel 参数取整个请求体，否则各参数取 methodParamNames 或参数名对应的键 */
    private static Object invoke(Object controller, Method method, String body) throws ReflectiveOperationException {
        Parameter[] params = method.getParameters();
        Object[] args = new Object[params.length];
        if (params.length == 1 && params[0].getType().isAnnotationPresent(ApiModel.class)) {
            args[0] = JSON.parseObject(body, params[0].getParameterizedType());
        } else {
            JSONObject json = body.isBlank() ? new JSONObject() : JSON.parseObject(body);
            String[] names = method.getAnnotation(ApiPostMapping.class).methodParamNames();
            for (int i = 0; i < params.length; i++) {
                args[i] = json.getObject(i < names.length ? names[i] : params[i].getName(), params[i].getParameterizedType());
            }
        }
        return method.invoke(controller, args);
    }

    private static void answer(HttpExchange exchange, int code, Object result) throws IOException {
        byte[] bytes = JSON.toJSONString(result, SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
