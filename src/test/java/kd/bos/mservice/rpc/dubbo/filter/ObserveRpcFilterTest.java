/*
 * Checks that Dubbo calls produce observe log lines by capturing every message sent to the
 * kd.bos.observe logger, then testing whether some captured line contains all expected fragments.
 */
package kd.bos.mservice.rpc.dubbo.filter;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.alibaba.dubbo.rpc.proxy.AbstractProxyInvoker;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import kd.bos.mservice.rpc.dubbo.filter.ObserveExample.GreetService;
import org.junit.Test;

public class ObserveRpcFilterTest {

    private static final Logger OBSERVE_LOG = Logger.getLogger("kd.bos.observe");
    /**
     * A thread-safe list, because the handler's publish runs on whatever thread does the logging.
     */
    private static final List<String> LINES = new CopyOnWriteArrayList<>();

    static {
        // Registered once when the class loads, so lines from every test build up together and are
        // never cleared.
        OBSERVE_LOG.addHandler(new Handler() {
            public void publish(LogRecord record) { LINES.add(record.getMessage()); }
            public void flush() { }
            public void close() { }
        });
    }

    private static boolean logged(String... parts) {
        // All parts must appear in the same line, not spread across different lines.
        return LINES.stream().anyMatch(l -> Arrays.stream(parts).allMatch(l::contains));
    }

    @Test
    public void recordsBothSidesOfACall() {
        // One call with Ann is expected to log both a provider and a consumer line, each with
        // dataCount=1 and a bizOpNumber built from group demo, service GreetService and method
        // greet.
        ObserveExample.main(new String[] {"Ann"});
        for (String side : new String[] {"side=provider", "side=consumer"}) {
            assertTrue(logged("app=demo form=GreetService ", "dataCount=1", side,
                    "bizOpNumber=b4b_rpc_request_demo_GreetService_greet"));
        }
    }

    @Test
    public void failedGenericCallWithoutGroupIsStillRecorded() {
        URL url = URL.valueOf("injvm://localhost/" + GreetService.class.getName() + "?side=consumer");
        RpcContext.getContext().setUrl(url);
        RuntimeException failure = new RuntimeException();
        try {
            // AbstractProxyInvoker wraps an exception thrown by doInvoke in an RpcException, which
            // the catch below unwraps to check the cause.
            new ObserveRpcFilter().invoke(new AbstractProxyInvoker<GreetService>(name -> name, GreetService.class, url) {
                protected Object doInvoke(GreetService p, String method, Class<?>[] types, Object[] args) {
                    throw failure;
                }
            }, new RpcInvocation("$invoke", null, new Object[] {"greet"}));
            // Reached only if the failure does not propagate out of the filter.
            fail();
        } catch (RpcException e) {
            assertSame(failure, e.getCause());
        }
        // With no group in the URL the expected app is defaultGroup, and dataCount stays 0 for the
        // failed call.
        assertTrue(logged("app=defaultGroup form=GreetService ", "dataCount=0", "method=greet", "side=consumer"));
    }
}
