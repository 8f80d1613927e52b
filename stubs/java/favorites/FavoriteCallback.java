// Host app stand-in: the callback of the host's favourites manager (favorites.FavoriteCallback),
// called on the main thread once a change is stored.
package favorites;

public interface FavoriteCallback {
    void onComplete();
}
