package com.obnevan.connector.api.v1.encoder;

import com.obnevan.connector.api.v1.TaskData;

import java.nio.ByteBuffer;

import javax.websocket.DecodeException;
import javax.websocket.Decoder;
import javax.websocket.EncodeException;
import javax.websocket.Encoder;
import javax.websocket.EndpointConfig;

import org.apache.commons.lang3.SerializationUtils;

public class TaskDataEncoder implements Encoder.Binary<TaskData>, Decoder.Binary<TaskData> {
    @Override
    public TaskData decode(ByteBuffer bytes) throws DecodeException {
        return SerializationUtils.deserialize(bytes.array());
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
