package com.alsanix.android.util;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

/**
 * Helpers for the formatted texts of stops and collection items.
 */
public class MYTTextUtil {

    /**
     * Lays out &lt;ul&gt;&lt;li&gt; lists, which Html.fromHtml leaves to a tag handler before
     * Android 7: each item on its own line behind a bullet.
     */
    public static class UnorderedListTagHandler implements Html.TagHandler {

        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
            if (tag.equalsIgnoreCase("li") || (tag.equalsIgnoreCase("ul") && !opening)) {
                if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                    output.append('\n');
                }
                if (opening) {
                    output.append("\u2022 ");
                }
            }
        }
    }
}
