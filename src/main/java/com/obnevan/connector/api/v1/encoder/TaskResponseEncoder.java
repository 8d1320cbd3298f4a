/*
 * Binary websocket codec for TaskResponse, mirroring the task codec: encoding serializes with
 * SerializationUtils, and decoding reuses TaskDataEncoder.deserialize, so responses face the same
 * class filter and DecodeException handling.
 */
package com.obnevan.connector.api.v1.encoder;

import com.obnevan.connector.api.v1.TaskResponse;

import java.nio.ByteBuffer;

import javax.websocket.DecodeException;
import javax.websocket.Decoder;
import javax.websocket.EncodeException;
import javax.websocket.Encoder;
import javax.websocket.EndpointConfig;

import org.apache.commons.lang3.SerializationUtils;

public class TaskResponseEncoder implements Encoder.Binary<TaskResponse>, Decoder.Binary<TaskResponse> {

    @Override
    public TaskResponse decode(ByteBuffer bytes) throws DecodeException {
        return TaskDataEncoder.deserialize(bytes);
    }

    @Override
    public boolean willDecode(ByteBuffer bytes) {
        // Accepts every frame; frames that cannot be read fail later inside decode.
        return true;
    }

    @Override
    public ByteBuffer encode(TaskResponse object) throws EncodeException {
        return ByteBuffer.wrap(SerializationUtils.serialize(object));
    }

    @Override
    public void init(EndpointConfig config) {
    }

    @Override
    public void destroy() {
    }
}
