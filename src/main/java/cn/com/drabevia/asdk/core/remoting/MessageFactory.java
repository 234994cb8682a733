/*
 * Creates Invocation and Result objects through a pluggable factory. Helper resolves one
 * MessageFactory in its static initializer, using ServiceLoader's adaptive lookup, and routes
 * every call to it. For each new Result it sets the event type and either a value or an exception.
 */
package cn.com.drabevia.asdk.core.remoting;

import cn.com.drabevia.asdk.common.ServiceLoader;
import cn.com.drabevia.asdk.common.annotation.SPI;
import cn.com.drabevia.asdk.remoting.ResultEventType;

@SPI(singleton = true, value = "default")
public interface MessageFactory {

    Invocation createInvocation(String service, String serviceVersion, String scenario, String scenarioVersion, Object[] args, String uuid);

    Result createResult(String uuid);

    class Helper {

        private static final MessageFactory messageFactory;

        static {
            // Runs once, when Helper is first used. If the lookup throws, Helper fails to
            // initialize and later uses of it throw NoClassDefFoundError.
            messageFactory = ServiceLoader.getServiceLoader(MessageFactory.class).getAdaptiveService("true");
        }

        public static Invocation createInvocation(String service, String serviceVersion, String scenario, String scenarioVersion, Object[] args, String uuid) {
            return messageFactory.createInvocation(service, serviceVersion, scenario, scenarioVersion, args, uuid);
        }

        /**
         * Only the event type and value are set; no exception is set here.
         */
        public static Result createSuccess(String uuid, Object data) {
            Result result = messageFactory.createResult(uuid);
            result.setEventType(ResultEventType.SUCCESS);
            result.setValue(data);
            return result;
        }

        public static Result createTimeout(String uuid, Throwable e) {
            Result result = messageFactory.createResult(uuid);
            result.setEventType(ResultEventType.TIMEOUT);
            result.setException(e);
            return result;
        }

        /**
         * Same as createTimeout except that the event type is FAILURE.
         */
        public static Result createFailed(String uuid, Throwable e) {
            Result result = messageFactory.createResult(uuid);
            result.setEventType(ResultEventType.FAILURE);
            result.setException(e);
            return result;
        }


    }
}
