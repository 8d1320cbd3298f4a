/*
 * Converts agent credentials to and from JSON text for a WebSocket endpoint, in both directions,
 * through one shared Gson instance.
 */
package com.obnevan.connector.api.v1.encoder;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.obnevan.connector.api.v1.AgentCredentials;

import javax.websocket.DecodeException;
import javax.websocket.Decoder;
import javax.websocket.EncodeException;
import javax.websocket.Encoder;
import javax.websocket.EndpointConfig;

public class CredentialsEncoder implements Encoder.Text<AgentCredentials>, Decoder.Text<AgentCredentials> {

    private static final Gson GSON = new Gson();

    @Override
    public AgentCredentials decode(String s) throws DecodeException {
        try {
            // Malformed JSON makes Gson throw JsonParseException, which is rethrown as
            // DecodeException carrying the raw text.
            return GSON.fromJson(s, AgentCredentials.class);
        } catch (JsonParseException e) {
            throw new DecodeException(s, "Invalid agent credentials", e);
        }
    }

    @Override
    public boolean willDecode(String s) {
        // Accepting every message sends all text to decode, so bad input shows up there as a
        // DecodeException.
        return true;
    }

    @Override
    public String encode(AgentCredentials object) throws EncodeException {
        return GSON.toJson(object);
    }

    /**
     * Nothing to set up or release here, because the static Gson holds no per-endpoint state.
     */
    @Override
    public void init(EndpointConfig config) {
    }

    @Override
    public void destroy() {
    }
}
