/*
 * Forms the params of a JsonRpcRequest: a list of TranslationJob items, the LanguagePreferences
 * and a priority string, written by Jackson in that order.
 */
package com.zalrebex.zangi.core.model.translation;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "jobs",
        "lang",
        "priority"
})
public class TranslationRequest {

    // Null by default, so the jobs key is left out unless setJobs is called. The list reference is
    // stored as given.
    @JsonProperty("jobs")
    private List<TranslationJob> jobs = null;
    @JsonProperty("lang")
    private LanguagePreferences lang;
    @JsonProperty("priority")
    private String priority;
    @JsonIgnore
    private Map<String, Object> extraFields = new HashMap<String, Object>();

    @JsonProperty("jobs")
    public void setJobs(List<TranslationJob> jobs) {
        this.jobs = jobs;
    }

    @JsonProperty("lang")
    public void setLang(LanguagePreferences lang) {
        this.lang = lang;
    }

    @JsonProperty("priority")
    public void setPriority(String priority) {
        this.priority = priority;
    }


}
