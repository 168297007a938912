/*
 * Loads a Java properties resource into a bean using Jackson's JavaPropsMapper, returning null
 * when the resource is not found.
 */
package com.obrator.support.config;

import com.fasterxml.jackson.dataformat.javaprop.JavaPropsMapper;
import com.obrator.utils.ResourcesUtils;

import java.io.InputStream;

public class ConfigPropertiesReader implements IConfigReader {

    private JavaPropsMapper propsMapper;

    public ConfigPropertiesReader() {
        this.propsMapper = new JavaPropsMapper();
    }

    @Override
    public <T> T load(String path, Class<T> classType) throws Exception {
        InputStream inputStream = ResourcesUtils.getInputStream(path);

        if (inputStream != null) {
            // Dotted keys such as a.b map onto nested property b of a.
            return propsMapper.readValue(inputStream, classType);
        }

        return null;
    }
}
