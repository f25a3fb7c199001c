package ej.data;

import java.io.Closeable;
import java.io.DataInput;

/**
 * Reads the payload of one received message.
 */
public interface DataReader extends DataInput, Closeable {
}
