/*
 * Checked exception that carries only a message, so callers must handle it.
 */
package com.belravan.afp;

public class AFPException extends Exception {

    public AFPException(String msg) {
        super(msg);
    }
    
}
