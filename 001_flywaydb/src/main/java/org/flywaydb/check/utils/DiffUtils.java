/*
 * Renders a character-level diff of two texts as side-by-side HTML. A visitor walks the
 * StringsComparator edit script and builds two columns: the left from kept and deleted characters,
 * the right from kept and inserted ones, each HTML-escaped and wrapped in placeholder tags. Each
 * column is then split into lines, adjacent placeholder tags are merged and turned into styled
 * spans, and each line goes through syntax highlighting.
 */
package org.flywaydb.check.utils;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.commons.text.diff.CommandVisitor;
import org.apache.commons.text.diff.StringsComparator;

public class DiffUtils {
    public static String generateHTML(String before, String after) {
        // Turns literal backslash escape sequences into real newlines so the text can be split
        // into lines later; the CRLF form must go first, or its backslash-n half would be consumed
        // and leave a stray backslash-r.
        before = before.replace("\\r\\n", "\n").replace("\\n", "\n");
        after = after.replace("\\r\\n", "\n").replace("\\n", "\n");

        CharacterCommandVisitor characterCommandVisitor = new CharacterCommandVisitor();
        new StringsComparator(before, after).getScript().visit(characterCommandVisitor);

        return characterCommandVisitor.generateHTML();
    }

    private static class CharacterCommandVisitor implements CommandVisitor<Character> {
        private static final String INSERTION = "<insert>${text}</insert>";
        private static final String DELETION = "<delete>${text}</delete>";
        private String left = "";
        private String right = "";

        @Override
        public void visitKeepCommand(Character c) {
            left += escape(c);
            right += escape(c);
        }

        @Override
        public void visitInsertCommand(Character c) {
            // Each inserted character is tagged alone and only in the right column; condenseTags
            // later joins a run of such tags into a single insert span.
            right += INSERTION.replace("${text}", escape(c));
        }

        @Override
        public void visitDeleteCommand(Character c) {
            left += DELETION.replace("${text}", escape(c));
        }

        private static String escape(Character c) {
            return StringEscapeUtils.escapeHtml4(c.toString());
        }

        public String generateHTML() {
            return "<div style=\"display: flex\">\n"
                    + "<div style=\"width: 50%; overflow: auto;\" class=\"before\">"
                    + "<pre>" + wrapLinesInCodeTags(left) + "</pre>"
                    + "</div>\n"
                    + "<div style=\"width: 50%; overflow: auto;\" class=\"after\">"
                    + "<pre>" + wrapLinesInCodeTags(right) + "</pre>"
                    + "</div>\n"
                    + "</div>";
        }

        private String wrapLinesInCodeTags(String text) {
            // Newlines that were themselves inserted or deleted are unwrapped first; otherwise
            // splitting on newline would leave an opening tag on one line and its closing tag on
            // the next.
            return Arrays.stream(text
                            .replace("<insert>\n</insert>", "\n")
                            .replace("<delete>\n</delete>", "\n")
                            .split("\n"))
                    .map(line -> "<code>" + line + "</code>")
                    .map(this::condenseTags)
                    .map(this::replaceTags)
                    .map(SyntaxHighlightingUtils::addSyntaxHighlightingTagsToLine)
                    .collect(Collectors.joining("\n"));
        }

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
