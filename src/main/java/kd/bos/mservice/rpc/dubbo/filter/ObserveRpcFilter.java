/*
 * Wraps each Dubbo RPC call, on consumer and provider sides, in an observation record. It first
 * derives an app name, a form name and a label map from the invoker and invocation. If that setup
 * throws, the call goes ahead without a record. Otherwise a record opens before the call, gets a
 * data count of 1 after a normal return, and is closed by try-with-resources.
 */
package kd.bos.mservice.rpc.dubbo.filter;

import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.observe.ObserveLogApi;
import kd.bos.observe.ObserveLogRecord;

@Activate(group = {"provider", "consumer"}, order = 1100)
public class ObserveRpcFilter implements Filter {

    // Serves both as the record's operation name and as the start of every bizOpNumber label.
    private static final String BIZ_OP_PREFIX = "b4b_rpc_request";
    private static final String DEFAULT_GROUP = "defaultGroup";

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {

        boolean isConsumer = RpcContext.getContext().isConsumerSide();
        String side = isConsumer ? "consumer" : "provider";

        final String app;
        final String form;
        final Map<String,String> labels;

        try {
            // Index 0 holds the service name and index 1 the method name.
            String[] serviceInfo = DubboArgumentsParser.getServiceAndMethodName(invoker, invocation);
            String serviceName = serviceInfo[0];

            app      = invoker.getUrl().getParameter("group", DEFAULT_GROUP);
            // Falls back to the interface's simple name when the parsed service name is null or
            // empty.
            form     = (serviceName != null && !serviceName.isEmpty())
                    ? serviceName
                    : invoker.getInterface().getSimpleName();

            labels   = buildLabels(app, invoker, serviceInfo, side);

        } catch (Exception e) {
            // Observation setup failed; invoke without recording
            return invoker.invoke(invocation);
        }

        // Closing happens even if the call throws, and the exception still reaches the caller.
        try (ObserveLogRecord record =
                     ObserveLogApi.startRecord(app, form, BIZ_OP_PREFIX, new Date(), labels)
        ) {
            Result result = invoker.invoke(invocation);
            // Reached only when invoke returns normally, so failed calls keep no data count.
            record.setDataCount(1L);
            return result;
        }
    }

    private Map<String,String> buildLabels(String group,
                                           Invoker<?> invoker,
                                           String[] serviceInfo,
                                           String side) {
        Map<String,String> m = new HashMap<>();
        String serviceName = serviceInfo[0];
        String methodName  = serviceInfo[1];

        m.put("side",           side);
        m.put("serviceName",    serviceName);
        m.put("method",         methodName);
        m.put("interface",      invoker.getInterface().getName());
        m.put("group",          group);
        m.put("bizOpNumber",    buildBizOpNumber(group, serviceName, methodName));
        return m;
    }

    // For group "g", service "S" and method "m", this builds "b4b_rpc_request_g_S_m"; a null or
    // empty part becomes "unknown".
    private String buildBizOpNumber(String group, String service, String method) {
        StringBuilder sb = new StringBuilder(BIZ_OP_PREFIX);
        sb.append('_').append(group != null && !group.isEmpty() ? group : "unknown");
        sb.append('_').append(service != null && !service.isEmpty() ? service : "unknown");
        sb.append('_').append(method != null && !method.isEmpty() ? method : "unknown");
        return sb.toString();
    }

}
