/*
 * Converts between JSON text and Java String, char, Character, byte[] and char[] values for the
 * JSON-RPC serializer framework. The static arrays list the Java types it handles and the JSON
 * input types, String and Integer, that it accepts. unmarshall turns any JSON value into its
 * string form and then narrows it to the requested class. marshall turns those classes back into a
 * String.
 */
package com.fenladex.jsonrpc;

public class StringSerializer extends AbstractSerializer
{

    private static final long serialVersionUID = 1L;

    public StringSerializer()
    {
    }

    public Class[] getSerializableClasses()
    {
        return _serializableClasses;
    }

    public Class[] getJSONClasses()
    {
        return _JSONClasses;
    }

    /**
     * Reports a match for every class and JSON value without inspecting either.
     */
    public ObjectMatch tryUnmarshall(SerializerState state, Class clazz, Object json)
    {
        return ObjectMatch.OKAY;
    }

    /**
     * Non-String input such as an Integer becomes text through toString, so 42 becomes "42"; a
     * null json throws NullPointerException there. A String target keeps the text unchanged.
     */
    public Object unmarshall(SerializerState state, Class clazz, Object json)
    {
        Object result = null;
        String string;
        if(json instanceof String)
        {
            string = (String)json;
            result = string;
        } else
        {
            string = json.toString();
            result = string;
        }
        // A char or Character target takes only the first character, and an empty string throws
        // StringIndexOutOfBoundsException. byte[] uses the platform default charset.
        if(clazz == Character.TYPE || clazz == Character.class)
            result = new Character(string.charAt(0));
        else
        if(clazz == byte[].class)
            result = string.getBytes();
        else
        if(clazz == char[].class)
            result = string.toCharArray();
        return result;
    }

    /**
     * Character, byte[] and char[] become a String, with byte[] decoded using the platform default
     * charset; a String or any other value is returned unchanged.
     */
    public Object marshall(SerializerState state, Object value)
    {
        if(value instanceof Character)
            value = value.toString();
        else
        if(value instanceof byte[])
            value = new String((byte[])value);
        else
        if(value instanceof char[])
            value = new String((char[])value);
        return value;
    }

    private static final Class _serializableClasses[];
    private static final Class _JSONClasses[];

    static 
    {
        Class serializable[] = new Class[5];
        serializable[0] = String.class;
        serializable[1] = Character.TYPE;
        serializable[2] = Character.class;
        serializable[3] = byte[].class;
        serializable[4] = char[].class;
        _serializableClasses = serializable;
        Class jsonClasses[] = new Class[2];
        jsonClasses[0] = String.class;
        jsonClasses[1] = Integer.class;
        _JSONClasses = jsonClasses;
    }
}
