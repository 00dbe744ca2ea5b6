/*
 * Receives a JSON-RPC reply through Jackson and keeps only its result as a TranslationResult.
 */
package com.zalrebex.zangi.core.model.translation;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.Map;

/**
 * id and jsonrpc appear in the order list but have no field here, so their values are not kept.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "id",
        "jsonrpc",
        "result"
})
public class JsonRpcResponse {
    @JsonProperty("result")
    private TranslationResult result;
    @JsonIgnore
    private Map<String, Object> extraFields = new HashMap<String, Object>();

    @JsonProperty("result")
    public TranslationResult getResult() {
        return result;
    }
}
