// Stand-in for the JSON-RPC serializer library's AbstractSerializer (com.fenladex.jsonrpc), written from
// StringSerializer's overrides.
package com.fenladex.jsonrpc;

import java.io.Serializable;

public abstract class AbstractSerializer implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract Class[] getSerializableClasses();

    public abstract Class[] getJSONClasses();

    public abstract ObjectMatch tryUnmarshall(SerializerState state, Class clazz, Object json);

    public abstract Object unmarshall(SerializerState state, Class clazz, Object json);

    public abstract Object marshall(SerializerState state, Object value);
}
