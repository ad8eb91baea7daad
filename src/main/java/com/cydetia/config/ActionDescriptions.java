/*
 * Maps step action names to the text that opens a readable description of that step; each key
 * names a static step method in Decoder, which exposes one instance as its actionDescriptions
 * field.
 */
package com.cydetia.config;

import java.util.HashMap;

final class ActionDescriptions extends HashMap<String, String> {
    ActionDescriptions() {
        super();
        // Texts are kept exactly as given, so some end with a space and others, such as the
        // "input" text, end without one.
        put("openBrowser", "Opening ");
        put("navigate", "Navigating to ");
        put("click", "Clicking ");
        put("stpClick", "Clicking once ");
        put("clickElement", "Clicking element ");
        put("input", "Entering the text in");
        put("waitFor", "Waiting for");
        put("closeBrowser", "Closing");

        put("verifyText", "Verifying the text in");
        put("dropTables", "Dropping tables:");
        put("truncateTables", "Truncate tables:");
        put("verifyResults", "Assert result of");
        put("setDB", "Setting db:");
        put("verifyTables", "Verifying tables:");
        // Shares the verifyTables text because Decoder's fnlyVerifyTables just delegates to
        // verifyTables.
        put("fnlyVerifyTables", "Verifying tables:");
        put("clickLinkText", "Clicking link: ");
        put("stpTruncateTables", "Truncating tables:");
        put("stpResetTables", "Resetting tables:");
        put("verifyValue", "Verifying the value:");
        put("assertResultsEqual", "assert query results are equal ");
        put("setExecutableJar", "Setting executable jar:");
        put("open", "Opening application:");
        put("exec", "Executing command:");
        put("stpDevice", "Setting mobile device:");
    }
}
