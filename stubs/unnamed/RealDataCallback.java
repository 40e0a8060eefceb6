/* Stand-in for a Hikvision SDK callback type that the app imports under this name; written from the
 * app's calls. The stand-in device sends no events or data, so no method is called on it. */
package unnamed;

public interface RealDataCallback {
}
