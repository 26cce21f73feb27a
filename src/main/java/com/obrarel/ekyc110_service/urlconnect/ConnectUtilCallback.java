/*
 * Receives the outcome of ConnectUtil.execute on the main thread: the reply as a JsonObject or a
 * String, depending on asJsonObject/asString, or the failure.
 */
package com.obrarel.ekyc110_service.urlconnect;

public interface ConnectUtilCallback {

    void onCompleted(Object result);

    void onError(Exception ex);
}
