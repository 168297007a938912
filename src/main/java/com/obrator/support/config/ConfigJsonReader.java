/*
 * Loads a JSON resource found via ResourcesUtils into an instance of the requested class. Unknown
 * properties are ignored, and a missing resource yields null.
 */
package com.obrator.support.config;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obrator.utils.ResourcesUtils;

import java.io.InputStream;

public class ConfigJsonReader implements IConfigReader {

    private final ObjectMapper reader;

    public ConfigJsonReader() {
        this.reader = new ObjectMapper();
        // Serialization-only setting; this mapper is only used for reading.
        this.reader.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        this.reader.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Override
    public <T> T load(String path, Class<T> classType) throws Exception {
        InputStream inputStream = ResourcesUtils.getInputStream(path);

        // A null stream means the resource was not found; the caller gets null rather than an
        // exception.
        if (inputStream != null) {
            return reader.readValue(inputStream, classType);
        }

        return null;
    }
}
