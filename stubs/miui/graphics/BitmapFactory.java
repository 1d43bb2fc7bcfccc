package miui.graphics;

/**
 * Stand-in for the platform framework's bitmap decoder (miui.graphics.BitmapFactory), which no
 * registry serves: the platform's android.graphics.BitmapFactory and its static decoders.
 */
public class BitmapFactory extends android.graphics.BitmapFactory {
}
