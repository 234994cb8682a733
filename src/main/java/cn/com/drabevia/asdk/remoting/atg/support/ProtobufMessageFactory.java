/*
 * Builds the protobuf-backed Invocation and Result used by SerializeUtil: identity fields and
 * arguments become an RPCInvocation message, and a uuid becomes a Result message.
 */
package cn.com.drabevia.asdk.remoting.atg.support;

import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.MessageFactory;
import cn.com.drabevia.asdk.core.remoting.Result;

public class ProtobufMessageFactory implements MessageFactory {

    @Override
    public Invocation createInvocation(String service, String version, String scenario, String scenarioVersion,
        Object[] args, String uuid) {
        Invocations.RPCInvocation.Builder builder = Invocations.RPCInvocation.newBuilder().setService(service)
            .setVersion(version).setScenario(scenario).setScenarioVersion(scenarioVersion).setUuid(uuid);
        // A null or empty args array yields no arguments; protobuf string setters reject null, so
        // the identity fields and uuid must be non-null.
        if (args != null && args.length > 0) {
            for (int i = 0; i < args.length; i++) {
                builder.addArgs(covertOrFail(args[i]));
            }
        }
        return new ProtoInvocation(builder.build());
    }

    @Override
    public Result createResult(String uuid) {
        return new ProtoBufResult(Invocations.Result.newBuilder().setUuid(uuid).build());
    }

    private String covertOrFail(Object arg) {
        // Only String arguments can be stored; anything else, including null, raises
        // IllegalArgumentException naming the class.
        if (arg instanceof String) {
            return (String) arg;
        }
        throw new IllegalArgumentException(
            "[" + (arg == null ? null : arg.getClass().getName()) + "]can not be converted to protoBuf message.");
    }

}
