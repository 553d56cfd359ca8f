/*
 * Holds one entry of the search drop-down: the text shown, a string id, and the JSON node it came
 * from, which SearchResultsAdapter reads for the icon type and the city.
 */
package com.evverex.hire.localguide.search;

import com.fasterxml.jackson.databind.node.ObjectNode;

public class MySearchSuggestion {
    private final String guid;  // id from RAPI is a string

    private String suggestion;  // body


    MySearchSuggestion(String suggestion, String guid, ObjectNode infoCategory) {
        this.suggestion = suggestion;
        this.guid = guid;
        this.infoCategory = infoCategory;
    }

    public String getGuid() { return guid; }
    public String getBody() {
        return suggestion;
    }

    // place store in this class
    private ObjectNode infoCategory;
    public ObjectNode getInfoCategory() { return infoCategory; }

}
