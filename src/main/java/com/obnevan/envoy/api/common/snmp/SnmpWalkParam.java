/*
 * SNMP WALK parameter keyed by a root OID, whose result maps each returned OID to its Variable.
 * Results are wrapped in the private SnmpWalkParamValue. On Java serialization it swaps itself for
 * a form whose map holds each Variable as BER bytes under its OID key. Reading that form back
 * decodes every entry and builds a new SnmpWalkParamValue, whose map is a HashMap, or null,
 * whatever map type was stored.
 */
package com.obnevan.envoy.api.common.snmp;

import com.obnevan.envoy.api.common.Param;
import com.obnevan.envoy.api.common.ParamValue;
import com.obnevan.envoy.api.common.ResponseStatus;
import com.obnevan.envoy.api.common.exception.SerializationException;
import com.obnevan.envoy.api.common.util.OidUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.snmp4j.asn1.BERInputStream;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

/**
 * Класс параметра SNMP WALK команды.
 *
 */
public final class SnmpWalkParam extends Param<OID, Map<OID, Variable>> {

    private static final long serialVersionUID = 1L;

    public SnmpWalkParam(OID parameter) {
        super(parameter);
    }

    public SnmpWalkParam(String parameter) {
        this(OidUtil.oid(parameter));
    }


    @Override
    protected ParamValue<Map<OID, Variable>> getParamValue(Map<OID, Variable> result, ResponseStatus responseStatus) {
        return new SnmpWalkParamValue(result, responseStatus);
    }

    @Override
    public String toString() {
        return "SnmpWalkParam." + parameter;
    }


    private static class SnmpWalkParamValue extends ParamValue<Map<OID, Variable>> {

        SnmpWalkParamValue(Map<OID, Variable> value, ResponseStatus responseStatus) {
            super(value, responseStatus);
        }

        @Override
        protected Object writeReplace() {
            return new SerializedFormV1(value, responseStatus);
        }


        private static final class SerializedFormV1 implements Serializable {

            private static final long serialVersionUID = 1L;

            /**
             * Null when the walk result was null; otherwise holds one entry per OID with that
             * Variable's BER bytes, keeping the keys as OID objects.
             */
            private HashMap<OID, byte[]> value;
            private final ResponseStatus status;

            public SerializedFormV1(Map<OID, Variable> value, ResponseStatus status) {
                this.status = status;
                if (value != null) {
                    this.value = new HashMap<>();
                    // Each Variable is encoded on its own stream, so every entry needs a non-null
                    // Variable. One IOException stops the whole write with SerializationException.
                    for (Map.Entry<OID, Variable> oidVariableEntry : value.entrySet()) {
                        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                            oidVariableEntry.getValue().encodeBER(baos);

                            final byte[] var = baos.toByteArray();
                            this.value.put(oidVariableEntry.getKey(), var);
                        } catch (IOException e) {
                            throw new SerializationException(e);
                        }
                    }
                }
            }

            private Object readResolve() {
                // A stored null map comes back as a value with a null map, not an empty one, while
                // an empty map comes back empty.
                if (value != null) {
                    Map<OID, Variable> resultMap = new HashMap<>();

                    for (Map.Entry<OID, byte[]> oidEntry : value.entrySet()) {
                        // Each entry's bytes are decoded separately, and any IOException throws
                        // SerializationException, so no partial map is returned.
                        try (BERInputStream bais = new BERInputStream(ByteBuffer.wrap(oidEntry.getValue()))) {
                            final Variable var = AbstractVariable.createFromBER(bais);
                            resultMap.put(oidEntry.getKey(), var);
                        } catch (IOException e) {
                            throw new SerializationException(e);
                        }
                    }

                    return new SnmpWalkParamValue(resultMap, status);
                }

                return new SnmpWalkParamValue(null, status);
            }
        }
    }
}
