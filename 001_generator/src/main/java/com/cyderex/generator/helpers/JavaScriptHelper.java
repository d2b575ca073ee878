/*
 * Reformats JavaScript text with a single regular expression that splits the input into tokens.
 * Each token kind is written out according to its own layout rule: newlines after semicolons,
 * comments and opening braces, tab indentation by brace depth, and single spaces around colons and
 * braces. A stack of blocks, one per open brace, tracks whether a comma ends a line inside an
 * object literal or is followed by a space. The original whitespace is mostly discarded and
 * rebuilt.
 */
package com.cyderex.generator.helpers;

import com.google.common.base.Strings;
import com.google.common.collect.Queues;
import com.cyderex.commons.transform.groovy.mixin.MixinMethod;
import com.cyderex.model.query.Explorer;

import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class JavaScriptHelper
        extends
        AbstractHelper<Explorer, GenerationHelpersBean<? extends Explorer>> {

    JavaScriptHelper(GenerationHelpersBean<? extends Explorer> helpers) {
        super(helpers);
    }

    @MixinMethod
    public String serializeJavaScript(final String jsCode) {
        return new JavaScriptFormatter().format(jsCode);
    }

    private static final class JavaScriptFormatter {

        /**
         * The order of alternatives decides which kind wins, since the regex engine takes the
         * first alternative that matches at each position, so comments are tried before strings
         * and operators before the catch-all group 8; `MULTILINE` lets `$` end a line comment at
         * each line end.
         */
        private static final Pattern TOKENS_PATTERN = Pattern.compile(
                "(//.*?$)" +                             // Line comments
                "|((?s:/\\*.*?\\*/))" +                  // Block comments
                "|(\"(?:\\\\.|.)*?\"|'(?:\\\\.|.)*?')" + // String literals
                "|(\\d+|(?:\\d+)?\\.\\d+(?:[eE][+\\-]\\d+)?)" + // Number literals
                "|([(){}])" +                            // Parentheses
                "|([:;])" +                              // Separators
                "|(,|\\.|&&|\\|\\||>>|<<|[&|~^]|[+\\-*/%]=|=|\\+\\+|--|[+\\-*/%])" + // Operators
                "|(\\S+?)" +                             // Identifiers and other non-whitespace runs
                "|((?:\\s*?[\\r\\n]+)+\\s*)" +           // Blank lines
                "|([^\\S\\r\\n]+)",                      // Spaces between tokens
                Pattern.MULTILINE);

        /**
         * `startOfLine` defers indentation until the next token is written; `spaceAdded`
         * suppresses repeated spaces; `indent` counts open braces; `blocks` holds one entry per
         * brace level plus a base entry.
         */
        private boolean startOfLine;
        private boolean spaceAdded;
        private int indent;
        private Deque<Block> blocks;
        private StringBuffer buffer;

        public String format(final String input) {
            // Reset variables
            startOfLine = true;
            spaceAdded = false;
            indent = 0;
            blocks = Queues.newArrayDeque();
            // The base block keeps `peek()` valid for colons and commas that occur outside any
            // braces.
            blocks.push(new Block());
            buffer = new StringBuffer();
            // Parse the input code
            for (final Matcher m = TOKENS_PATTERN.matcher(input); m.find();) {
                String token = null;
                int tokenIndex = -1;
                // Exactly one group is set per match, and its number (1 to 10) selects the handler
                // below.
                for (int i = 1; i <= m.groupCount(); i++) {
                    if (m.group(i) != null) {
                        token = m.group(i);
                        tokenIndex = i;
                        break;
                    }
                }
                switch (tokenIndex) {
                case 1:
                    appendLineComment(token);
                    break;
                case 2:
                    appendBlockComment(token);
                    break;
                case 3:
                    appendStringLiteral(token);
                    break;
                case 4:
                    appendNumberLiteral(token);
                    break;
                case 5:
                    appendParen(token);
                    break;
                case 6:
                    appendSeparator(token);
                    break;
                case 7:
                    appendOperator(token);
                    break;
                case 8:
                    appendIdentifier(token);
                    break;
                case 9:
                    appendBlankLines(token);
                    break;
                case 10:
                    // Spaces at the start of a line are dropped, so input indentation is replaced
                    // by the computed tabs.
                    if (!this.startOfLine) {
                        appendSpace();
                    }
                    break;
                }
            }
            final String result = this.buffer.toString();
            // The buffer is cleared so the formatter does not keep the output alive after
            // returning.
            this.buffer = null; // Free the memory
            return result;
        }

        private void appendLineComment(String lineComment) {
            appendRaw(lineComment);
            appendNewline();
        }

        private void appendBlockComment(String blockComment) {
            appendRaw(blockComment);
            appendNewline();
        }

        private void appendStringLiteral(String stringLiteral) {
            appendRaw(stringLiteral);
        }

        private void appendNumberLiteral(String numberLiteral) {
            appendRaw(numberLiteral);
        }

        private void appendIdentifier(String identifier) {
            appendRaw(identifier);
        }

        private void appendParen(String paren) {
            // Indent is raised before the newline, so the line after `{` is indented one tab
            // deeper; the brace itself is preceded by a single space.
            if ("{".equals(paren)) {
                this.blocks.push(new Block());
                this.indent++;
                appendSpace();
                appendRaw(paren);
                appendNewline();
            } else if ("}".equals(paren)) {
                // `}` starts a new line at the outer indent; the text after it continues on the
                // same line unless a later token breaks it.
                appendNewline();
                this.indent--;
                appendRaw(paren);
                this.blocks.pop();
            } else {
                appendRaw(paren);
            }
        }

        private void appendSeparator(String separator) {
            if (":".equals(separator)) {
                appendRaw(separator);
                appendSpace();
                // The first colon in a block sets its depth to one more than the deepest depth on
                // the stack, e.g. for "{a: 1, b: {c: 2, d: 3}}" the outer block gets 0 and the
                // inner one gets 1.
                if (this.blocks.peek().objectLiteralDepth < 0) {
                    int maxObjectLiteralDepth = -1;
                    for (final Block block : this.blocks) {
                        if (block.objectLiteralDepth > maxObjectLiteralDepth) {
                            maxObjectLiteralDepth = block.objectLiteralDepth;
                        }
                    }
                    this.blocks.peek().objectLiteralDepth = maxObjectLiteralDepth + 1;
                }
            } else if (";".equals(separator)) {
                appendRaw(separator);
                appendNewline();
            } else {
                appendRaw(separator);
            }
        }

        private void appendOperator(String operator) {
            if (",".equals(operator)) {
                appendRaw(operator);
                // A comma at depth 0 puts each entry of a top-level object literal on its own
                // line; at any other depth, including plain argument lists, a space follows
                // instead.
                if (this.blocks.peek().objectLiteralDepth == 0) {
                    appendNewline();
                } else {
                    appendSpace();
                }
            } else {
                appendRaw(operator);
            }
        }

        private void appendBlankLines(String blankLines) {
            // Line breaks in the input survive only at brace depth 0, where they separate
            // top-level statements; inside blocks they are dropped.
            if (this.indent == 0) {
                appendNewline();
            }
        }

        private void appendRaw(String raw) {
            if (this.startOfLine) {
                this.startOfLine = false;
                // Tabs are inserted lazily, on the first token of a line, so a `}` written right
                // after an indent decrement lands at the outer level.
                this.buffer.append(Strings.repeat("\t", this.indent));
            }
            this.buffer.append(raw);
            // Any real content re-enables spacing, so the next `appendSpace` call writes a space
            // again.
            this.spaceAdded = false;
        }

        private void appendSpace() {
            if (!this.spaceAdded) {
                appendRaw(" ");
                this.spaceAdded = true;
            }
        }

        private void appendNewline() {
            // Lines always end with CRLF regardless of the input's line endings; nothing merges
            // consecutive newlines, so ";" followed by "}" leaves an empty line.
            this.buffer.append("\r\n");
            this.startOfLine = true;
        }

        private static final class Block {

            /**
             * Stores the object literal nesting depth.
             * < 0: not defined yet
             * = 0: inside an object literal (but not inside a nested block)
             * > 0: inside an object literal inside a nested block
             */
            int objectLiteralDepth = -1;

        }

    }
}
