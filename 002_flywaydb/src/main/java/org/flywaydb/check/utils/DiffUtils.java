/*
 * Turns a before text and an after text into two side-by-side HTML panes with character-level
 * insertions and deletions marked. generateHTML normalises escaped line breaks, runs the
 * commons-text StringsComparator and feeds its edit script into CharacterCommandVisitor. The
 * visitor builds marked-up left and right strings, then splits them into highlighted code lines.
 * Blank or oversized inputs skip the diff and are shown unmarked.
 */
package org.flywaydb.check.utils;

import java.util.Arrays;
import java.util.stream.Collectors;

import lombok.Setter;

import org.apache.commons.text.diff.CommandVisitor;
import org.apache.commons.text.diff.StringsComparator;
import org.flywaydb.core.internal.util.StringUtils;

public class DiffUtils {
    /**
     * Length limit, in characters, above which a text is not compared and its pane shows
     * DDL_LENGTH_TOO_LARGE instead.
     */
    static final int MAX_COMPARISON_LENGTH = 32768;
    static final String DDL_LENGTH_TOO_LARGE = "Large diffs are not rendered";

    public static String generateHTML(String before, String after) {

        CharacterCommandVisitor characterCommandVisitor = new CharacterCommandVisitor();

        // The decision uses the raw inputs: a blank side, as for an added or deleted object, or a
        // side longer than the limit means no character diff is run.
        boolean noComparison = !StringUtils.hasText(before)
                               || !StringUtils.hasText(after)
                               || before.length() > MAX_COMPARISON_LENGTH
                               || after.length() > MAX_COMPARISON_LENGTH;

        // Turns the two-character sequences \r\n and \n, as left in JSON text, into real line
        // breaks. \r\n is replaced first so it is not left as \r plus a break; a blank input
        // becomes empty.
        before = StringUtils.hasText(before) ? before
                .replace("\\r\\n", "\n")
                .replace("\\n", "\n") : "";

        after = StringUtils.hasText(after) ? after
                .replace("\\r\\n", "\n")
                .replace("\\n", "\n") : "";

        if (noComparison) {
            // The limit is checked again on the converted text. Setting both sides directly
            // bypasses the visitor callbacks, so no insert or delete markers appear.
            String beforeText = before.length() > MAX_COMPARISON_LENGTH ? DDL_LENGTH_TOO_LARGE : before;
            String afterText = after.length() > MAX_COMPARISON_LENGTH ? DDL_LENGTH_TOO_LARGE : after;
            characterCommandVisitor.setLeft(beforeText);
            characterCommandVisitor.setRight(afterText);
            return characterCommandVisitor.generateHTML();
        }

        StringsComparator comparator = new StringsComparator(before, after);
        // getScript computes the edit script, and visiting it replays every kept, inserted and
        // deleted character in order into the visitor.
        comparator.getScript().visit(characterCommandVisitor);
        return characterCommandVisitor.generateHTML();
    }

    /**
     * Visitor that enriches the before and after strings with HTML, 'wrapping'
     * insertions and deletions.
     */
    @Setter
    private static class CharacterCommandVisitor implements CommandVisitor<Character> {

        /**
         * Pseudo-tags used while building the strings; they are merged and swapped for span
         * elements only after the lines are split.
         */
        private static final String INSERTION = "<insert>${text}</insert>";
        private static final String DELETION = "<delete>${text}</delete>";

        private String left = "";
        private String right = "";

        /**
         * A kept character goes to both sides, an insertion only to the right and a deletion only
         * to the left, so each side reads as its own text plus markers.
         */
        public void visitKeepCommand(final Character c) {
            left = left + c.toString();
            right = right + c.toString();
        }

        public void visitInsertCommand(final Character c) {
            right = right + INSERTION.replace("${text}", c.toString());
        }

        public void visitDeleteCommand(final Character c) {
            left = left + DELETION.replace("${text}", c.toString());
        }

        public String generateHTML() {
            return """
                <div style="display: flex">
                <div style="width: 50%; overflow: auto;" class="before"><pre>""" + wrapLinesInCodeTags(left) + """
                </pre></div>
                <div style="width: 50%; overflow: auto;" class="after"><pre>""" + wrapLinesInCodeTags(right) + """
                </pre></div>
                </div>""";
        }

        private String wrapLinesInCodeTags(String text) {
            // Marked line breaks are unwrapped before splitting on newline; otherwise a marker
            // would be cut across two lines and leave unbalanced tags. Trailing empty lines are
            // dropped by split.
            return Arrays.stream(text.replace("<insert>\n</insert>", "\n")
                                     .replace("<delete>\n</delete>", "\n")
                                     .split("\n"))
                         .map(line -> "<code>" + line + "</code>")
                         .map(this::condenseTags)
                         .map(this::replaceTags)
                         .map(SyntaxHighlightingUtils::addSyntaxHighlightingTagsToLine)
                         .collect(Collectors.joining("\n"));
        }

        /**
         * This must run before replaceTags, because once both pseudo-tags become span, adjacent
         * insert and delete runs could no longer be told apart. For example, inserting ab yields
         * <insert>a</insert><insert>b</insert>, which condenses to <insert>ab</insert>.
         */
        private String condenseTags(String text) {
            return text.replace("</insert><insert>", "")
                       .replace("</delete><delete>", "");
        }

        private String replaceTags(String text) {
            return text.replace("<insert>", "<span class=\"textInsert\">")
                       .replace("<delete>", "<span class=\"textDelete\">")
                       .replace("</insert>", "</span>")
                       .replace("</delete>", "</span>");
        }
    }
}
