/*
 * Exports a lambda-backed GreetService in-JVM under group demo without any registry, then calls it
 * through a reference once per command-line argument and prints each greeting.
 */
package kd.bos.mservice.rpc.dubbo.filter;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;

public class ObserveExample {

    public interface GreetService {
        String greet(String name);
    }

    public static void main(String[] args) {
        ApplicationConfig application = new ApplicationConfig("demo");
        ServiceConfig<GreetService> service = new ServiceConfig<>();
        service.setApplication(application);
        // In Dubbo, the address N/A means no registry is used, so only the in-JVM protocol links
        // the reference to this export.
        service.setRegistry(new RegistryConfig("N/A"));
        service.setProtocol(new ProtocolConfig("injvm"));
        // The reference below sets the same group; with a different group it would not match this
        // export.
        service.setGroup("demo");
        service.setInterface(GreetService.class);
        service.setRef(name -> "Hello, " + name);
        service.export();

        ReferenceConfig<GreetService> reference = new ReferenceConfig<>();
        reference.setApplication(application);
        reference.setGroup("demo");
        reference.setInterface(GreetService.class);
        // With no arguments, no call is made and nothing is printed.
        for (String name : args) {
            System.out.println(reference.get().greet(name));
        }
    }
}
