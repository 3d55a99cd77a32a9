/*
 * Wraps a byte array, storing and returning the same array reference.
 */
package fi.fennovo.goteam.client.models.runtime;

/**
 * Binary data container.
 */
public class BinData {

    private byte[] data;

    public BinData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
