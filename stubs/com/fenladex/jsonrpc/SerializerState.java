// Stand-in for the JSON-RPC serializer library's SerializerState (com.fenladex.jsonrpc), written from StringSerializer's use
// (only passed through).
package com.fenladex.jsonrpc;

public class SerializerState {
}
