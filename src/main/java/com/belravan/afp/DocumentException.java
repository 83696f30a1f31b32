/*
 * Unchecked exception that may carry an integer code, with codeIsSet recording whether a
 * constructor supplied one.
 */
package com.belravan.afp;

public class DocumentException extends RuntimeException {
    //error codes
    private int code;
    private boolean codeIsSet;

    public DocumentException(String msg, int code) {
        super(msg);
        this.code = code;
        codeIsSet = true;
    }
    
    public DocumentException(int code) {
        super();
        this.code = code;
        codeIsSet = true;
    }
    
    public DocumentException(String msg) {
        super(msg);
        codeIsSet = false;
    }

    /**
     * Returns 0 for message-only instances, so check isCodeSet first.
     */
    public int getCode() {
        return this.code;
    }

    public boolean isCodeSet() {
        return codeIsSet;
    }
    
    @Override
    public String toString(){
        if (!codeIsSet) return super.toString();
        
        // Example: a null message with code 7 gives "Error code:  (7)".
        String msg = getLocalizedMessage();
        if (msg == null) msg = "Error code";
        return msg + ":  (" + code + ")";
    }
}
