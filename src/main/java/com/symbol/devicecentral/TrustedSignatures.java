/*
 * Gives each instance a final array field, one byte array per certificate, which callers read
 * directly rather than through a method.
 */
package com.symbol.devicecentral;

/**
 * Certificate bytes of the trusted signers that SignatureVerifier accepts besides callers signed
 * like the platform settings app. The certificates are not part of this code, so the list is
 * empty.
 */
public class TrustedSignatures {
    public final byte[][] signatures = new byte[0][];
}
