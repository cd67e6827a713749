package unnamed;

/**
 * A class that has a name.
 */
public interface NamedProvider {
    /**
     * @return the name of this class instance.
     */
    public String getName();
}
