package com.obrator.utils;

import java.io.InputStream;

public class ResourcesUtils {

    /**
     * Opens a classpath resource, or returns null when there is none at that path.
     */
    public static InputStream getInputStream(String path) {
        return ResourcesUtils.class.getClassLoader().getResourceAsStream(path);
    }
}
