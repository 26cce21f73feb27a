/*
 * Marks an HTTP reply outside 2xx; its message holds the status, reason and body.
 */
package com.obrarel.ekyc110_service.urlconnect;

public class ConnectUtilException extends Exception {

    public ConnectUtilException(String message) {
        super(message);
    }
}
