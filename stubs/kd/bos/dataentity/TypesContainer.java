package kd.bos.dataentity;

/**
 * Stand-in for the host platform's type container: creates a class by its name.
 */
public class TypesContainer {

    public static Object createInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("can not create " + className, e);
        }
    }
}
