// Stand-in for the JSON-RPC serializer library's ObjectMatch (com.fenladex.jsonrpc), written from StringSerializer's use.
package com.fenladex.jsonrpc;

public class ObjectMatch {
    /** An exact match. */
    public static final ObjectMatch OKAY = new ObjectMatch();
}
