/*
 * Thrown by Connection.getChannelAuthenticationCapabilities, including when openSession runs that
 * check itself; it carries only a message.
 */
package org.brilevio.ipmi.core.connection;

/**
 * The BMC's reply to Get Channel Authentication Capabilities reports no IPMI v2.0 connections.
 */
public class Ipmi20UnsupportedException extends Exception {

    private static final long serialVersionUID = 1L;

    public Ipmi20UnsupportedException(String message) {
        super(message);
    }
}
