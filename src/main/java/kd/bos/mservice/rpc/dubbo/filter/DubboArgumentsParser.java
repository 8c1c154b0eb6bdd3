/*
 * Pulls a short service name and the called method name out of a Dubbo invoker and invocation,
 * returned as a two-element array of service then method.
 */
package kd.bos.mservice.rpc.dubbo.filter;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;

public class DubboArgumentsParser {

    public static String[] getServiceAndMethodName(Invoker<?> invoker, Invocation invocation) {
        String service = invoker.getUrl().getServiceInterface();
        if (service != null) {
            // Keeps only the text after the last '.' or '$', so a.b.Outer$Greet gives Greet; with
            // neither present, -1 + 1 keeps the whole name.
            service = service.substring(Math.max(service.lastIndexOf('.'), service.lastIndexOf('$')) + 1);
        }
        String method = invocation.getMethodName();
        // A generic $invoke call carries the real method name as its first argument; anything else
        // there yields null.
        if (Constants.$INVOKE.equals(method)) {
            Object[] args = invocation.getArguments();
            method = args.length > 0 && args[0] instanceof String ? (String) args[0] : null;
        }
        return new String[] {service, method};
    }
}
