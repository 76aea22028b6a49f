/*
 * Supplies the pixel width and height that layers size their buffers from.
 */
package app.layer;

public interface SizeSource {
    int getHeight();

    int getWidth();
}
