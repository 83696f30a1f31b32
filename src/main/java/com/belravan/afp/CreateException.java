/*
 * Unchecked exception, with or without a message, that callers need not declare.
 */
package com.belravan.afp;

public class CreateException extends RuntimeException {
        
    public CreateException (String msg) {
        super(msg);
    }
    
    public CreateException(){
        super();
    }
}
