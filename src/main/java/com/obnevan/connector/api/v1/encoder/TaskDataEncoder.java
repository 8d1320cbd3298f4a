/*
 * Converts TaskData to and from websocket binary frames with Java serialization. Encoding
 * serializes the object through commons-lang SerializationUtils and wraps the bytes. Decoding goes
 * through the shared deserialize helper, which TaskResponseEncoder also uses, so both message
 * types pass the same class filter. willDecode accepts every frame, leaving bad input to surface
 * as a DecodeException.
 */
package com.obnevan.connector.api.v1.encoder;

import com.obnevan.connector.api.v1.TaskData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.nio.ByteBuffer;

import javax.websocket.DecodeException;
import javax.websocket.Decoder;
import javax.websocket.EncodeException;
import javax.websocket.Encoder;
import javax.websocket.EndpointConfig;

import org.apache.commons.lang3.SerializationUtils;

public class TaskDataEncoder implements Encoder.Binary<TaskData>, Decoder.Binary<TaskData> {
    /**
     * The classes that tasks and their responses are made of; a message with any other class is refused.
     */
    private static final ObjectInputFilter MESSAGE_CLASSES = ObjectInputFilter.Config.createFilter(
            "com.obnevan.**;java.lang.*;java.util.*;java.net.*;com.google.common.collect.*;org.snmp4j.smi.*;!*");

    @Override
    public TaskData decode(ByteBuffer bytes) throws DecodeException {
        return deserialize(bytes);
    }

    @SuppressWarnings("unchecked")
    static <T> T deserialize(ByteBuffer bytes) throws DecodeException {
        // Reads exactly one object; an I/O error, an unknown class or a class the filter rejects
        // is rethrown as a DecodeException carrying the raw buffer.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.array()))) {
            in.setObjectInputFilter(MESSAGE_CLASSES);
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new DecodeException(bytes, "Invalid message", e);
        }
    }

    @Override
    public boolean willDecode(ByteBuffer bytes) {
        return true;
    }

    @Override
    public ByteBuffer encode(TaskData object) throws EncodeException {
        return ByteBuffer.wrap(SerializationUtils.serialize(object));
    }

    @Override
    public void init(EndpointConfig config) {
    }

    @Override
    public void destroy() {
    }
}
