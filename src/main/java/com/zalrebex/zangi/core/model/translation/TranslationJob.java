/*
 * Describes one unit of work in a TranslationRequest's jobs list: a kind string plus the sentence
 * text written under raw_en_sentence.
 */
package com.zalrebex.zangi.core.model.translation;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.Map;

/**
 * A field left null is omitted from the JSON, and kind is written before raw_en_sentence.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "kind",
        "raw_en_sentence"
})
public class TranslationJob {

    @JsonProperty("kind")
    private String kind;
    @JsonProperty("raw_en_sentence")
    private String rawEnSentence;
    @JsonIgnore
    private Map<String, Object> extraFields = new HashMap<String, Object>();

    @JsonProperty("kind")
    public void setKind(String kind) {
        this.kind = kind;
    }

    @JsonProperty("raw_en_sentence")
    public void setRawEnSentence(String rawEnSentence) {
        this.rawEnSentence = rawEnSentence;
    }

}
