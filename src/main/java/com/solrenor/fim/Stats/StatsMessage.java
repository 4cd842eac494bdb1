/*
 * Holds one stats event and renders it for StatsEngine as a URL-encoded form, with each extra
 * value as a repeated "value" field in the order given.
 */
package com.solrenor.fim.Stats;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

// One stats event: the issue, its page, the event code, then the event's own values
public class StatsMessage {

    private final String issueId;
    private final String pageId;
    private final int event;
    private final String[] values;

    public StatsMessage(String issueId, String pageId, int event, String... values) {
        this.issueId = issueId;
        this.pageId = pageId;
        this.event = event;
        this.values = values;
    }

    // The message as a form, the values in their order
    public String toForm() throws UnsupportedEncodingException {
        // Traced: issue "42", page "0", event 18 and one value "a b" give
        // "issueId=42&pageId=0&event=18&value=a+b". URLEncoder turns the space into '+'.
        StringBuilder form = new StringBuilder("issueId=" + URLEncoder.encode(issueId, "UTF-8")
                + "&pageId=" + URLEncoder.encode(pageId, "UTF-8") + "&event=" + event);
        // With no values, only the three fixed fields are sent. A null value, or a null array
        // passed for the varargs, throws here.
        for (String value : values) {
            form.append("&value=").append(URLEncoder.encode(value, "UTF-8"));
        }
        return form.toString();
    }
}
