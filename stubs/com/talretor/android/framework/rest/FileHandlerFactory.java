/*
 * Part of the stand-in for the maker's REST framework, which is not served: written from the
 * licensing provider's calls.
 */
package com.talretor.android.framework.rest;

/**
 * Keeps the folder that a provider caches its files in.
 */
public class FileHandlerFactory {

    private final String mDirectory;

    public FileHandlerFactory(String directory) {
        mDirectory = directory;
    }
}
