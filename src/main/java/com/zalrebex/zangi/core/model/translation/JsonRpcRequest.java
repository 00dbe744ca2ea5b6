/*
 * Builds the JSON-RPC envelope that Jackson writes for a translation call, with a
 * TranslationRequest as its params.
 */
package com.zalrebex.zangi.core.model.translation;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "jsonrpc",
        "method",
        "params"
})
public class JsonRpcRequest {

    @JsonProperty("jsonrpc")
    private String jsonrpc;
    @JsonProperty("method")
    private String method;
    @JsonProperty("params")
    private TranslationRequest params;
    @JsonIgnore
    private Map<String, Object> extraFields = new HashMap<String, Object>();

    @JsonProperty("jsonrpc")
    public void setJsonrpc(String jsonrpc) {
        this.jsonrpc = jsonrpc;
    }

    @JsonProperty("method")
    public void setMethod(String method) {
        this.method = method;
    }

    @JsonProperty("params")
    public void setParams(TranslationRequest params) {
        this.params = params;
    }
}
