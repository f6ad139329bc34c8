package beldetia.marvin.applet;

/**
 * Marks the viewer applet's page interface. Pages call JMView's public methods directly, so the
 * interface declares nothing.
 */
public interface JMViewIface {
}
