/*
 * SNMP GET parameter keyed by an OID, whose result is a single snmp4j Variable. The OID can be
 * passed directly, as a base plus int suffix, or as a string, and the last two forms go through
 * OidUtil.oid. Results are wrapped in SnmpGetParamValue. During Java serialization it replaces
 * itself with a form that holds the Variable as BER bytes, and on reading that form becomes a new
 * SnmpGetParamValue.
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

import org.snmp4j.asn1.BERInputStream;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

/**
 * Класс параметра SNMP GET команды.
 *
 */
public final class SnmpGetParam extends Param<OID, Variable> {

    private static final long serialVersionUID = 1L;

    public SnmpGetParam(OID parameter) {
        super(parameter);
    }

    public SnmpGetParam(OID oid, int... suffix) {
        this(OidUtil.oid(oid, suffix));
    }

    public SnmpGetParam(String parameter) {
        this(OidUtil.oid(parameter));
    }

    @Override
    protected ParamValue<Variable> getParamValue(Variable result, ResponseStatus responseStatus) {
        return new SnmpGetParamValue(result, responseStatus);
    }

    @Override
    public String toString() {
        return "SnmpGetParam." + parameter;
    }


    public static class SnmpGetParamValue extends ParamValue<Variable> {

        private static final long serialVersionUID = 1L;

        public SnmpGetParamValue(Variable value, ResponseStatus responseStatus) {
            super(value, responseStatus);
        }


        @Override
        protected Object writeReplace() {
            // Java serialization writes this SerializedFormV1 in place of the value object, so the
            // Variable is stored as BER bytes.
            return new SerializedFormV1(value, responseStatus);
        }


        private static final class SerializedFormV1 implements Serializable {

            private static final long serialVersionUID = 1L;

            /**
             * BER encoding of the Variable; it stays null when the value was null.
             */
            private byte[] value;
            private final ResponseStatus status;

            public SerializedFormV1(Variable value, ResponseStatus status) {
                this.status = status;
                if (value != null) {
                    try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                        value.encodeBER(baos);
                        this.value = baos.toByteArray();
                    } catch (IOException e) {
                        throw new SerializationException(e);
                    }
                }
            }

            /**
             * Runs after deserializing. It decodes the bytes back into a Variable and returns a
             * new SnmpGetParamValue, so readers never see SerializedFormV1, and a decoding
             * IOException surfaces as SerializationException.
             */
            private Object readResolve() {
                Variable var = null;
                if (value != null) {
                    try (BERInputStream bais = new BERInputStream(ByteBuffer.wrap(value))) {
                        var = AbstractVariable.createFromBER(bais);
                    } catch (IOException e) {
                        throw new SerializationException(e);
                    }
                }
                return new SnmpGetParamValue(var, status);
            }
        }
    }
}
