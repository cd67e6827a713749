/*
 * Factory that hands out an application component and releases it, each call returning a
 * component.
 */
package unnamed;

public interface ComponentFactory {
    public AppComponent getComponent();

    public AppComponent releaseComponent();
}
