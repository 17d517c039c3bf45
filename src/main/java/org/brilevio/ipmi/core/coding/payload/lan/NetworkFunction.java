/*
 * Lists the request network function codes, which a request shifts into the upper 6 bits of its
 * second byte.
 */
package org.brilevio.ipmi.core.coding.payload.lan;

/**
 * The request network functions; the response of each has the code plus one.
 */
public enum NetworkFunction {
    ChassisRequest(0x00),
    SensorRequest(0x04),
    ApplicationRequest(0x06),
    StorageRequest(0x0a);

    private final int code;

    NetworkFunction(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
