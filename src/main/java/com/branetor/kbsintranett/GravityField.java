package com.branetor.kbsintranett;

import java.util.List;

/**
 * One field of a Gravity Forms form, or one sub-input of a composite field (name, address,
 * checkbox, consent), whose id then has the form "5.3".
 */
public class GravityField {

    public String id;
    public String type;
    public String label;
    public String description;
    /** The HTML of an html field. */
    public String content;
    public boolean isRequired;
    public boolean isHidden;
    /** "visible", "hidden" or "administrative". */
    public String visibility;
    /** The product field's kind, e.g. "calculation". */
    public String inputType;
    /** The child form id of a nested form field. */
    public String gpnfForm;
    public String checkboxLabel;
    public boolean readOnly;
    public List<GravityField> inputs;
    public List<Choice> choices;
    public ConditionalLogic conditionalLogic;

    public static class Choice {
        public String text;
        public String value;
    }

    public static class ConditionalLogic {
        /** "show" or "hide". */
        public String actionType;
        /** "all" or "any". */
        public String logicType;
        public List<Rule> rules;
    }

    public static class Rule {
        public String fieldId;
        /** "is", "isnot", "contains", "starts_with" or "ends_with". */
        public String operator;
        public String value;
    }
}
