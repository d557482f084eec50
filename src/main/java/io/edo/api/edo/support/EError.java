/*
 * Numeric error code with an optional reason, attached to activities.
 */
package io.edo.api.edo.support;

public class EError {

    public EError(int errorCode) {
        this.code = errorCode;
    }

    public int code;
    public String reason;

}
