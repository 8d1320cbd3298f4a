package com.obnevan.envoy.api.common.pjl;

import com.obnevan.envoy.api.common.Param;

/**
 * Класс параметра PJL команды на получение информации с устройства печати.
 *
 */
public final class PjlParam extends Param<String, byte[]> {

    private static final long serialVersionUID = 1L;

    /**
     * The parameter is the PJL command text, and the reply is kept as raw bytes.
     */
    public PjlParam(String parameter) {
        super(parameter);
    }

    @Override
    public String toString() {
        return "PjlParam." + parameter;
    }
}
