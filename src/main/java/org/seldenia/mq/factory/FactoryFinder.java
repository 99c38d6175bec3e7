package org.seldenia.mq.factory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Use for finnding a factory for creating a object.
 */
public class FactoryFinder {

    private String path = null;
    private ObjectFactory objectFactory = new StandaloneObjectFactory();

    /**
     * @param path the path of the file to find
     */
    public FactoryFinder(String path) {
        this.path = path;
    }

    /**
     * Creates a new instance of the given key
     *
     * @param key is the key to add to the path to find a text file containing
     *            the factory name
     * @return a newly created instance
     */
    public Object newInstance(String key) throws ClassNotFoundException, IllegalAccessException, InstantiationException, IOException {
        // Plain concatenation with no separator: path "a/b/" and key "c" give resource "a/b/c", so
        // the path must end with its own separator.
        return objectFactory.create(path + key);
    }

    /**
     * Sets the object factory.
     */
    public void setObjectFactory(ObjectFactory objectFactory) {
        this.objectFactory = objectFactory;
    }

    /**
     * Use to create a object by a specfial path
     */
    static interface ObjectFactory {

        Object create(String path) throws ClassNotFoundException, IllegalAccessException, InstantiationException, IOException;

    }

    /**
     * <p>
     * Default ObjectFactory for creating an instance of Class given a path
     * </p>
     * which may have a properties class name
     */
    protected static class StandaloneObjectFactory implements ObjectFactory {

        /**
         * Static, so it is shared by every factory and keyed by the full resource path. Two
         * threads missing at once both load, and the later put wins.
         */
        private static Map<String, Class<?>> classMap = new ConcurrentHashMap<String, Class<?>>();

        public Object create(String path) throws InstantiationException, IllegalAccessException, IOException, ClassNotFoundException {
            Class<?> cls = classMap.get(path);
            if (null == cls) {
                cls = loadClass(loadProperites(path));
                classMap.put(path, cls);
            }
            return cls.newInstance();
        }

        /**
         * A helper method to load the class named by the properties
         *
         * @param props is the properties file to search and load
         * @return the loaded class
         */
        private Class<?> loadClass(Properties props) throws IOException, ClassNotFoundException {
            // The properties file must define "class"; otherwise an IOException is thrown.
            String className = props.getProperty("class");
            if (null == className) {
                throw new IOException("Expected property key is missing: class");
            }
            Class<?> clss = null;
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (null != loader) {
                // ClassLoader.loadClass throws ClassNotFoundException rather than returning null,
                // so the fallback below runs only when there is no context loader.
                clss = loader.loadClass(className);
            }
            if (null == clss) {
                loader = FactoryFinder.class.getClassLoader();
                if (null != loader) {
                    clss = loader.loadClass(className);
                }
                // In the fallback, the result is always reloaded from this class's loader, and a
                // null loader here raises IOException.
                loader = StandaloneObjectFactory.class.getClassLoader();
                if (null == loader) {
                    throw new IOException("No class loader found.");
                }
                clss = loader.loadClass(className);
            }
            return clss;
        }

        /**
         * A helper method to load the properties file from the given path
         *
         * @param path is the resource path to find properties
         * @return properties
         */
        private Properties loadProperites(String path) throws IOException {
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            if (null == classLoader) {
                classLoader = StandaloneObjectFactory.class.getClassLoader();
            }
            // Looks in the context loader, or this class's loader if there is none, and then tries
            // FactoryFinder's loader before giving up.
            InputStream is = classLoader.getResourceAsStream(path);
            if (null == is) {
                is = FactoryFinder.class.getClassLoader().getResourceAsStream(path);
                if (null == is) {
                    throw new IOException("Could not find factory class for resource: " + path);
                }
            }

            // lets load the file
            Properties props = new Properties();
            BufferedInputStream bis = new BufferedInputStream(is);
            try {
                props.load(bis);
            } finally {
                // Closed in finally, so the stream is released even when load fails on malformed
                // input.
                bis.close();
            }
            return props;
        }

    }

}
