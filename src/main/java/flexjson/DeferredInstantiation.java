package flexjson;

/**
 * DeferredInstantiation can be used to delay instantiation of objects until the last possible moment.
 */
public class DeferredInstantiation {

    private Object instantiate;
    private Class clazz;

    /**
     * DeferredInstantiation is setup with the class object that identifies the class we will eventually instantiate.
     */
    public DeferredInstantiation(Class clazz) {
        this.clazz = clazz;
    }

    /**
     * Instantiate the object if it hasn't been done before and then return it.
     * @return The newly instantiated object
     */
    public synchronized Object get() throws IllegalAccessException, InstantiationException {
        // Only the first call creates the instance; later calls return the same object, and
        // synchronization stops concurrent first calls from creating two.
        if (this.instantiate == null) {
            this.instantiate = clazz.newInstance();
        }
        return this.instantiate;
    }
}
