package com.branetor.kbsintranett;

import java.util.HashMap;

/**
 * A JSON form submission: "input_<field id>" to value.
 */
public class FormSubmission extends HashMap<String, String> {
}
