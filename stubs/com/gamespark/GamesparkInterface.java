/* Part of the Gamespark sign-in stand-in (see Gamespark): how the service answers. */
package com.gamespark;

public interface GamesparkInterface {
    void onReturn(int status, String message);
}
