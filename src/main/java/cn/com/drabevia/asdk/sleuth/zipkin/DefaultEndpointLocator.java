package cn.com.drabevia.asdk.sleuth.zipkin;

import cn.com.drabevia.asdk.sleuth.zipkin.core.Registration;

import zipkin2.Endpoint;

/**
 * The service settings of the Zipkin properties; a host or port they lack comes from the
 * service's registration, when there is one.
 */
public class DefaultEndpointLocator implements EndpointLocator {

    private final ZipkinProperties zipkinProperties;
    private final Registration registration;

    public DefaultEndpointLocator(ZipkinProperties zipkinProperties, Registration registration) {
        this.zipkinProperties = zipkinProperties;
        this.registration = registration;
    }

    @Override
    public Endpoint local() {
        ZipkinProperties.Service service = zipkinProperties.getService();
        String ip = service.getIp();
        int port = service.getPort();
        if (registration != null) {
            ip = ip != null ? ip : registration.getHost();
            port = port != 0 ? port : registration.getPort();
        }
        return Endpoint.newBuilder().serviceName(service.getName()).ip(ip).port(port).build();
    }
}
