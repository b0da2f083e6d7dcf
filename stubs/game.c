/* Stand-in for the Cocos2d-x engine native library "game": empty, so System.loadLibrary("game") finds a library. */
