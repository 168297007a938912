/*
 * Thin wrapper over two Jackson ObjectMappers: one for parsing JSON into typed objects and one for
 * producing JSON strings or bytes. Parsing tolerates properties the target type lacks. Output
 * omits null fields and does not fail on objects with no serializable properties.
 */
package com.obrator.support;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.obrator.bean.annotation.BeanComponent;

import java.io.IOException;

@BeanComponent
public class JsonService {

    private final ObjectMapper reader;
    private final ObjectMapper writer;

    public JsonService() {
        this.reader = new ObjectMapper();
        // Inclusion affects serialization only, so it has no effect on the readValue calls that
        // use this mapper.
        this.reader.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Unknown JSON properties are skipped instead of raising an error during readValue.
        this.reader.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        this.writer = new ObjectMapper();
        // Null-valued fields are left out of the produced JSON.
        this.writer.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Objects with no serializable properties are written as {} instead of throwing.
        this.writer.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
    }

    public <T> T readValue(String content, Class<T> valueType) throws IOException {
        return reader.readValue(content, valueType);
    }

    public <T> T readValue(String content, TypeReference<T> valueTypeRef) throws IOException {
        return reader.readValue(content, valueTypeRef);
    }

    public String writeValueAsString(Object value) throws JsonProcessingException {
        return writer.writeValueAsString(value);
    }

    public byte[] writeValueAsBytes(Object value) throws JsonProcessingException {
        return writer.writeValueAsBytes(value);
    }
}
