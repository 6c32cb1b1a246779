/*
 * Immutable holder for one ICE server entry: the urls string, and the username and credential used
 * to log in to it.
 */
package unnamed;

public final class IceServer {
    public final String urls;
    public final String username;
    public final String credential;

    public IceServer(String urls, String username, String credential) {
        this.urls = urls;
        this.username = username;
        this.credential = credential;
    }
}
