package com.obrator.support.config;

public interface IConfigReader {

    /**
     * Load config file to a bean instance
     */
    <T> T load(String path, Class<T> classType) throws Exception;
}
