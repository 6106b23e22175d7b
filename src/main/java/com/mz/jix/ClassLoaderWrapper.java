package com.mz.jix;

/**
 * Threads that the engine starts find only the system classes; they load the app's classes
 * through the app's class loader, kept here. AppDelegate loads this class at start.
 */
public class ClassLoaderWrapper
{
    private static final ClassLoader _classLoader = ClassLoaderWrapper.class.getClassLoader();

    public static Class<?> loadClass(String name) throws ClassNotFoundException
    {
        return _classLoader.loadClass(name);
    }
}
