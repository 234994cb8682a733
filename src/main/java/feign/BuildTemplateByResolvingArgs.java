/*
 * Builds the RequestTemplate for one call of a Feign method from its argument array. create copies
 * the method's template and puts the URL argument in front of it. It then gathers variables,
 * dynamic values first and then named arguments run through their expanders, and resolves the
 * template with them. Last it appends the query map and header map arguments. The two nested
 * subclasses override resolve only to encode a body into the same template before the base resolve
 * runs. Expanders are built once in the constructor and reused on every call.
 */
package feign;

import cn.com.drabevia.asdk.http.client.feign.RequestTemplateFactory;
import feign.codec.EncodeException;
import feign.codec.Encoder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static feign.Util.checkArgument;
import static feign.Util.checkNotNull;

/**
 * Feign's template building, open to the SDK: the method's template is resolved with its
 * arguments and with {@link RequestTemplateFactory#dynamicParam}, then the query map and header
 * map arguments are added. It lives in package feign for RequestTemplate's resolve with
 * already-encoded variables.
 */
public class BuildTemplateByResolvingArgs implements RequestTemplateFactory {

    /**
     * Protected so the subclasses can read formParams, bodyIndex and bodyType.
     */
    protected final MethodMetadata metadata;
    /**
     * Keyed by argument index; filled once in the constructor and only read afterwards.
     */
    private final Map<Integer, Param.Expander> indexToExpander = new LinkedHashMap<Integer, Param.Expander>();

    public BuildTemplateByResolvingArgs(MethodMetadata metadata) {
        this.metadata = metadata;
        // Expander instances already on the metadata are taken as they are, and the expander
        // classes are then not instantiated at all.
        if (metadata.indexToExpander() != null) {
            indexToExpander.putAll(metadata.indexToExpander());
            return;
        }
        for (Map.Entry<Integer, Class<? extends Param.Expander>> entry : metadata.indexToExpanderClass().entrySet()) {
            try {
                // Needs an accessible no-argument constructor; a failure surfaces as
                // IllegalStateException when the factory is built, not on a later call.
                indexToExpander.put(entry.getKey(), entry.getValue().newInstance());
            } catch (InstantiationException e) {
                throw new IllegalStateException(e);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public RequestTemplate create(Object[] argv) {
        // A copy, so resolving and appending never change the method's shared template between
        // calls.
        RequestTemplate mutable = new RequestTemplate(metadata.template());
        if (metadata.urlIndex() != null) {
            int urlIndex = metadata.urlIndex();
            // A null URL argument fails with IllegalArgumentException naming its index instead of
            // inserting the text "null".
            checkArgument(argv[urlIndex] != null, "URI parameter %s was null", urlIndex);
            mutable.insert(0, String.valueOf(argv[urlIndex]));
        }
        // Dynamic values come first, so a method argument of the same name wins.
        Map<String, Object> varBuilder = new LinkedHashMap<String, Object>(dynamicParam.get());
        // One argument index can carry several names, and each gets the same value. A null
        // argument adds none of them, so a dynamic value of that name survives.
        for (Map.Entry<Integer, Collection<String>> entry : metadata.indexToName().entrySet()) {
            int i = entry.getKey();
            Object value = argv[i];
            if (value != null) {
                if (indexToExpander.containsKey(i)) {
                    // An expander turns the value into a string, or each element into a string
                    // when the value is Iterable.
                    value = expandElements(indexToExpander.get(i), value);
                }
                for (String name : entry.getValue()) {
                    varBuilder.put(name, value);
                }
            }
        }

        // Overridden by the subclasses; what comes back is the template the maps are added to.
        RequestTemplate template = resolve(argv, mutable, varBuilder);
        if (metadata.queryMapIndex() != null) {
            Object value = argv[metadata.queryMapIndex()];
            if (value != null) {
                // Added after resolving, so the map's parameters are appended to the already
                // resolved query.
                template = addQueryMapQueryParameters(toQueryMap(value), template);
            }
        }
        if (metadata.headerMapIndex() != null) {
            Object value = argv[metadata.headerMapIndex()];
            if (value != null) {
                // Goes through the same Map check as the query map, so a non-Map header argument
                // also fails with the "QueryMap and HeaderMap" message.
                template = addHeaderMapHeaders(toQueryMap(value), template);
            }
        }
        return template;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> toQueryMap(Object value) {
        // Callers pass only non-null values, so getClass is safe here; a non-Map gives
        // IllegalArgumentException.
        checkArgument(value instanceof Map, "QueryMap and HeaderMap parameters must be Maps: %s", value.getClass());
        return (Map<String, Object>) value;
    }

    /**
     * For an Iterable, null elements are dropped: [1, null, 2] yields a list of two expanded
     * strings. Any other value is expanded once to a single string.
     */
    private Object expandElements(Param.Expander expander, Object value) {
        if (value instanceof Iterable) {
            List<String> values = new ArrayList<String>();
            for (Object element : (Iterable<?>) value) {
                if (element != null) {
                    values.add(expander.expand(element));
                }
            }
            return values;
        }
        return expander.expand(value);
    }

    /**
     * Unlike expandElements, null elements are kept as null entries. Each key gets a single header
     * call with all of its values.
     */
    private RequestTemplate addHeaderMapHeaders(Map<String, Object> headerMap, RequestTemplate mutable) {
        for (Map.Entry<String, Object> entry : headerMap.entrySet()) {
            Collection<String> values = new ArrayList<String>();
            Object value = entry.getValue();
            if (value instanceof Iterable) {
                for (Object element : (Iterable<?>) value) {
                    values.add(element == null ? null : element.toString());
                }
            } else {
                values.add(value == null ? null : value.toString());
            }
            mutable.header(entry.getKey(), values);
        }
        return mutable;
    }

    private RequestTemplate addQueryMapQueryParameters(Map<String, Object> queryMap, RequestTemplate mutable) {
        // When true, keys and values are used as their toString. Otherwise both are URL-encoded
        // here.
        boolean encoded = metadata.queryMapEncoded();
        for (Map.Entry<String, Object> entry : queryMap.entrySet()) {
            Collection<String> values = new ArrayList<String>();
            Object value = entry.getValue();
            if (value instanceof Iterable) {
                for (Object element : (Iterable<?>) value) {
                    values.add(element == null ? null : encoded ? element.toString() : RequestTemplate.urlEncode(element));
                }
            } else {
                values.add(value == null ? null : encoded ? value.toString() : RequestTemplate.urlEncode(value));
            }
            // The first argument is true because name and values are already encoded by this
            // point.
            mutable.query(true, encoded ? entry.getKey() : RequestTemplate.urlEncode(entry.getKey()), values);
        }
        return mutable;
    }

    protected RequestTemplate resolve(Object[] argv, RequestTemplate mutable, Map<String, Object> variables) {
        // Maps every name of an argument index flagged in indexToEncoded to that flag. Indexes
        // with no names are skipped.
        Map<String, Boolean> alreadyEncoded = new LinkedHashMap<String, Boolean>();
        for (Map.Entry<Integer, Boolean> entry : metadata.indexToEncoded().entrySet()) {
            Collection<String> names = metadata.indexToName().get(entry.getKey());
            if (names != null) {
                for (String name : names) {
                    alreadyEncoded.put(name, entry.getValue());
                }
            }
        }
        return mutable.resolve(variables, alreadyEncoded);
    }

    /**
     * The form parameters are encoded into the body; the rest resolve the template.
     */
    public static class BuildFormEncodedTemplateFromArgs extends BuildTemplateByResolvingArgs {
        /**
         * Not null, checked in the constructor.
         */
        private final Encoder encoder;

        public BuildFormEncodedTemplateFromArgs(MethodMetadata metadata, Encoder encoder) {
            super(metadata);
            this.encoder = checkNotNull(encoder, "encoder");
        }

        @Override
        protected RequestTemplate resolve(Object[] argv, RequestTemplate mutable, Map<String, Object> variables) {
            // Only variables named in formParams go to the encoder. Variables {a, b} with
            // formParams {a} encode just {a}, and a dynamic value counts if its name is a form
            // param.
            Map<String, Object> formVariables = new LinkedHashMap<String, Object>();
            for (Map.Entry<String, Object> entry : variables.entrySet()) {
                if (metadata.formParams().contains(entry.getKey())) {
                    formVariables.put(entry.getKey(), entry.getValue());
                }
            }
            // An EncodeException passes through unchanged; any other RuntimeException is wrapped
            // in one with the same message.
            try {
                encoder.encode(formVariables, Encoder.MAP_STRING_WILDCARD, mutable);
            } catch (EncodeException e) {
                throw e;
            } catch (RuntimeException e) {
                throw new EncodeException(e.getMessage(), e);
            }
            // All variables, form ones included, still resolve the template after the body has
            // been written.
            return super.resolve(argv, mutable, variables);
        }
    }

    /**
     * The body argument is encoded into the body; the rest resolve the template.
     */
    public static class BuildEncodedTemplateFromArgs extends BuildTemplateByResolvingArgs {
        private final Encoder encoder;

        public BuildEncodedTemplateFromArgs(MethodMetadata metadata, Encoder encoder) {
            super(metadata);
            this.encoder = checkNotNull(encoder, "encoder");
        }

        @Override
        protected RequestTemplate resolve(Object[] argv, RequestTemplate mutable, Map<String, Object> variables) {
            // The method must have a body index; a null body argument fails with
            // IllegalArgumentException before encoding.
            Object body = argv[metadata.bodyIndex()];
            checkArgument(body != null, "Body parameter %s was null", metadata.bodyIndex());
            try {
                // Encoded with the declared body type of the method, not the runtime class of the
                // argument.
                encoder.encode(body, metadata.bodyType(), mutable);
            } catch (EncodeException e) {
                throw e;
            } catch (RuntimeException e) {
                throw new EncodeException(e.getMessage(), e);
            }
            return super.resolve(argv, mutable, variables);
        }
    }

}
