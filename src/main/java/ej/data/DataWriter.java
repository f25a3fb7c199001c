package ej.data;

import java.io.Closeable;
import java.io.DataOutput;
import java.io.Flushable;

/**
 * Writes the payload of one publication; flushing it flushes the stream under it.
 */
public interface DataWriter extends DataOutput, Flushable, Closeable {
}
