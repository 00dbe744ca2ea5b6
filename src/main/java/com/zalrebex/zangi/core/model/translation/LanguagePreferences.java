/*
 * Carries the language choices sent as the lang object of a TranslationRequest. It has only
 * setters, and Jackson reads the annotated private fields.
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
        "user_preferred_langs",
        "source_lang_user_selected",
        "target_lang"
})
public class LanguagePreferences {

    // Null by default, so NON_NULL leaves the key out until a list is set; an empty list is still
    // written.
    @JsonProperty("user_preferred_langs")
    private List<String> userPreferredLangs = null;
    @JsonProperty("source_lang_user_selected")
    private String sourceLangUserSelected;
    @JsonProperty("target_lang")
    private String targetLang;
    // Marked @JsonIgnore, so nothing put in this map is serialized.
    @JsonIgnore
    private Map<String, Object> extraFields = new HashMap<String, Object>();

    @JsonProperty("user_preferred_langs")
    public void setUserPreferredLangs(List<String> userPreferredLangs) {
        this.userPreferredLangs = userPreferredLangs;
    }

    @JsonProperty("source_lang_user_selected")
    public void setSourceLangUserSelected(String sourceLangUserSelected) {
        this.sourceLangUserSelected = sourceLangUserSelected;
    }

    @JsonProperty("target_lang")
    public void setTargetLang(String targetLang) {
        this.targetLang = targetLang;
    }


}
