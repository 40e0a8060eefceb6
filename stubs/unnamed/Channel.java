/* Stand-in for a Hikvision SDK leaf struct that the app creates under this name (only "new Channel()"
 * is used); written from the app's calls. */
package unnamed;

public class Channel {
}
