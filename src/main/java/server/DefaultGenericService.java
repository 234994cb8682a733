/*
 * Generic service stub that ignores serviceCode and serviceVersion. It answers every invocation
 * with a text echo of the method, version, params and attachment, followed by a fixed greeting.
 * The reply is always returned, but it is printed to stdout only on every hundredth call.
 */
package server;

import cn.com.drabevia.asdk.remoting.service.GenericException;
import cn.com.drabevia.asdk.remoting.service.GenericService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class DefaultGenericService implements GenericService {

    /**
     * A per-instance call counter shared by all calling threads; the atomic increment keeps the
     * sampling exact without locking.
     */
    private AtomicLong count = new AtomicLong();

    @Override
    public Object $invoke(String serviceCode, String serviceVersion, String method, String version, List<Object> param, Map<String, Object> attachment) throws GenericException {
        StringBuilder builder = new StringBuilder();
        // No newline follows the dashes, so the first line reads as dashes run straight into
        // "method : [name]".
        builder.append("------------------");
        builder.append("method : [");
        builder.append(method);
        builder.append("]\nversion :");
        builder.append(version);
        builder.append("\nparam : ");
        builder.append(param);
        builder.append("\nattachment : ");
        builder.append(attachment);
        builder.append("\nresult: Hello GenericService  --> Hello Sync Data");
        String ret = builder.toString();
        // Prints on calls 100, 200, 300 and so on; the 250th call is silent because 250 % 100 is
        // 50.
        if (count.incrementAndGet() % 100 == 0) System.out.println(ret);

        return ret;
    }

}
