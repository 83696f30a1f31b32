package com.belravan.afp;

/**
 * Package-private, so only this package can implement it.
 */
interface Destroyable {

    //Tells an object to cleanup its resources.
    //WARNING: a destroy()'ed Object should be unusable, and must not respond
    //         to future API calls in a meaningful way.
    void destroy();    
}
