/*
 * A pull reader that parses JSON one token at a time. peek classifies the next token from its
 * first non-whitespace character and caches it in peeked, leaving that character unread. The
 * consuming methods then read the characters and clear peeked, and valueDone records in the state
 * stack that a value was finished. Containers are entered and left with expect, which pushes or
 * pops a state, so a caller reads an object as expect(BEGIN_OBJECT), then loops on hasNext,
 * nextName and a next... call, and ends with expect(END_OBJECT). Malformed input fails with an
 * IOException whose message starts with "Malformed JSON".
 */
package com.sydalio.android;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * A small pull reader for JSON (RFC 8259), used for update responses, which can be too large to
 * hold as one JSONObject. Values are read in document order, one token at a time; commas and
 * colons are consumed by the reader itself.
 */
final class StreamingJson {

    private StreamingJson() {
    }

    /**
     * END_DOCUMENT comes only after the single top-level value has been read and the input has
     * ended.
     */
    enum Token {
        BEGIN_OBJECT, END_OBJECT, BEGIN_ARRAY, END_ARRAY, NAME, STRING, NUMBER, BOOLEAN, NULL, END_DOCUMENT
    }

    static final class Reader implements Closeable {

        // state of each open container, and of the document itself at index 0
        private static final int EMPTY_DOCUMENT = 0;
        /**
         * A NONEMPTY state means a comma must come before the next member; the document becomes
         * NONEMPTY after its one value.
         */
        private static final int NONEMPTY_DOCUMENT = 1;
        private static final int EMPTY_OBJECT = 2;
        private static final int DANGLING_NAME = 3;   // a name and ':' were read, its value is next
        private static final int NONEMPTY_OBJECT = 4;
        private static final int EMPTY_ARRAY = 5;
        private static final int NONEMPTY_ARRAY = 6;

        private final java.io.Reader in;
        /**
         * The stack is never empty: index 0 holds the document state, and only END tokens pop.
         */
        private final ArrayList<Integer> stack = new ArrayList<Integer>();
        /**
         * At most one character is read ahead.
         */
        private int lookahead = -2;   // -2: nothing read ahead, -1: end of input
        /**
         * While a token is cached, its first character (the quote of a NAME or STRING) is still in
         * lookahead.
         */
        private Token peeked;

        Reader(java.io.Reader in) {
            this.in = in;
            stack.add(EMPTY_DOCUMENT);
        }

        Reader(InputStream in) {
            this(new InputStreamReader(in, Charset.forName("UTF-8")));
        }

        /** The next token, without consuming it. */
        Token peek() throws IOException {
            if (peeked != null)
                return peeked;

            int state = top();
            // Whitespace is consumed here, but the first significant character stays in lookahead.
            int c = nextNonWhitespace();
            switch (state) {
                case EMPTY_OBJECT:
                case NONEMPTY_OBJECT:
                    if (c == '}') {
                        peeked = Token.END_OBJECT;
                        return peeked;
                    }
                    if (state == NONEMPTY_OBJECT) {
                        if (c != ',')
                            throw syntaxError("Expected ',' or '}'");
                        // The comma is consumed here, so a second peek returns the cached token
                        // and the member starts right after it.
                        read();
                        c = nextNonWhitespace();
                    }
                    // Inside an object, only a name or '}' may come next.
                    if (c != '"')
                        throw syntaxError("Expected a name");
                    peeked = Token.NAME;
                    return peeked;
                case EMPTY_ARRAY:
                case NONEMPTY_ARRAY:
                    if (c == ']') {
                        peeked = Token.END_ARRAY;
                        return peeked;
                    }
                    if (state == NONEMPTY_ARRAY) {
                        if (c != ',')
                            throw syntaxError("Expected ',' or ']'");
                        read();
                        c = nextNonWhitespace();
                    }
                    // An array element falls through to the value classification below.
                    break;
                case NONEMPTY_DOCUMENT:
                    // After the top-level value, only the end of input is allowed, so "{} x" fails
                    // here.
                    if (c != -1)
                        throw syntaxError("Unexpected data after the document");
                    peeked = Token.END_DOCUMENT;
                    return peeked;
                // EMPTY_DOCUMENT and DANGLING_NAME both expect a value, which is classified below.
                default:
                    break;
            }

            switch (c) {
                case -1: throw syntaxError("Unexpected end of input");
                case '{': peeked = Token.BEGIN_OBJECT; break;
                case '[': peeked = Token.BEGIN_ARRAY; break;
                case '"': peeked = Token.STRING; break;
                // Only the first letter is checked here; readKeyword checks the rest when the
                // value is consumed.
                case 't': case 'f': peeked = Token.BOOLEAN; break;
                case 'n': peeked = Token.NULL; break;
                default:
                    // A number is recognized by its first character, so "+1" or ".5" is rejected
                    // here.
                    if (c == '-' || (c >= '0' && c <= '9'))
                        peeked = Token.NUMBER;
                    else
                        throw syntaxError("Unexpected character '" + (char) c + "'");
            }
            return peeked;
        }

        /**
         * Consumes the next token, which must be the one given. Only the container tokens are
         * meant here; names and values are read with the next... methods.
         */
        void expect(Token token) throws IOException {
            Token next = peek();
            if (next != token)
                throw syntaxError("Expected " + token + " but was " + next);
            // BEGIN tokens push a fresh container state; END tokens pop it and count the whole
            // container as one value in the enclosing one.
            switch (token) {
                case BEGIN_OBJECT:
                    read();
                    peeked = null;
                    stack.add(EMPTY_OBJECT);
                    break;
                case BEGIN_ARRAY:
                    read();
                    peeked = null;
                    stack.add(EMPTY_ARRAY);
                    break;
                case END_OBJECT:
                case END_ARRAY:
                    read();
                    peeked = null;
                    stack.remove(stack.size() - 1);
                    // E.g. in {"a":{}}, closing the inner object turns the outer DANGLING_NAME
                    // into NONEMPTY_OBJECT.
                    valueDone();
                    break;
                case NAME:
                    nextName();
                    break;
                case END_DOCUMENT:
                    break;
                // Scalar tokens have no expect of their own and are consumed by skipping them.
                default:
                    skipValue();
                    break;
            }
        }

        /** True while the current object or array has another member. */
        boolean hasNext() throws IOException {
            Token next = peek();
            // hasNext is also false at the end of the document.
            return next != Token.END_OBJECT && next != Token.END_ARRAY && next != Token.END_DOCUMENT;
        }

        String nextName() throws IOException {
            if (peek() != Token.NAME)
                throw syntaxError("Expected a name but was " + peeked);
            String name = readQuoted();
            // Whitespace may separate the name from its colon.
            if (nextNonWhitespace() != ':')
                throw syntaxError("Expected ':'");
            read();
            peeked = null;
            set(DANGLING_NAME);
            return name;
        }

        /** A string value; a number is returned as written, and null as null. */
        String nextString() throws IOException {
            Token next = peek();
            String value;
            if (next == Token.STRING)
                value = readQuoted();
            else if (next == Token.NUMBER)
                value = readLiteral();
            else if (next == Token.NULL) {
                // The "null" keyword is consumed in full and any other spelling fails.
                readKeyword("null");
                value = null;
            } else
                throw syntaxError("Expected a string but was " + next);
            peeked = null;
            valueDone();
            return value;
        }

        /** An int value; a string holding an int is accepted too. */
        int nextInt() throws IOException {
            Token next = peek();
            String text;
            if (next == Token.NUMBER)
                text = readLiteral();
            else if (next == Token.STRING)
                text = readQuoted();
            else
                throw syntaxError("Expected an int but was " + next);
            int value;
            try {
                // Parsing through double accepts "3.0" and "1e2", giving 3 and 100. "3.5" casts to
                // 3, which differs from 3.5, so it fails. 1e10 saturates to Integer.MAX_VALUE,
                // which also differs, so values out of int range fail too.
                double d = Double.parseDouble(text);
                value = (int) d;
                if (value != d)
                    throw new NumberFormatException();
            } catch (NumberFormatException e) {
                throw syntaxError("Expected an int but was " + text);
            }
            peeked = null;
            valueDone();
            return value;
        }

        boolean nextBoolean() throws IOException {
            if (peek() != Token.BOOLEAN)
                throw syntaxError("Expected a boolean but was " + peeked);
            // After peek, the keyword's first letter is still in lookahead, so it tells true from
            // false.
            boolean value = lookahead() == 't';
            readKeyword(value ? "true" : "false");
            peeked = null;
            valueDone();
            return value;
        }

        /** Skips the next value, with everything inside it. */
        void skipValue() throws IOException {
            // Skipping at a name skips both the name and its value.
            if (peek() == Token.NAME)
                nextName();
            // depth counts the containers opened since the skip began, and the loop ends at 0,
            // after one scalar or after the matching end token.
            int depth = 0;
            do {
                Token next = peek();
                switch (next) {
                    case BEGIN_OBJECT:
                    case BEGIN_ARRAY:
                        expect(next);
                        depth++;
                        break;
                    case END_OBJECT:
                    case END_ARRAY:
                        // An end token at depth 0 means there was no value to skip.
                        if (depth == 0)
                            throw syntaxError("Expected a value but was " + next);
                        expect(next);
                        depth--;
                        break;
                    case NAME:
                        nextName();
                        break;
                    case BOOLEAN:
                        nextBoolean();
                        break;
                    case STRING:
                    case NUMBER:
                    case NULL:
                        nextString();
                        break;
                    default:
                        throw syntaxError("Expected a value but was " + next);
                }
            } while (depth > 0);
        }

        @Override
        public void close() throws IOException {
            peeked = null;
            in.close();
        }

        private int top() {
            return stack.get(stack.size() - 1);
        }

        private void set(int state) {
            stack.set(stack.size() - 1, state);
        }

        /** Marks the value just read as done in its container. */
        private void valueDone() {
            // Only the EMPTY states change on a value; EMPTY_OBJECT is not listed because a name
            // always comes before a value there.
            switch (top()) {
                case EMPTY_DOCUMENT: set(NONEMPTY_DOCUMENT); break;
                case DANGLING_NAME: set(NONEMPTY_OBJECT); break;
                case EMPTY_ARRAY: set(NONEMPTY_ARRAY); break;
                default: break;
            }
        }

        private int lookahead() throws IOException {
            if (lookahead == -2)
                lookahead = in.read();
            return lookahead;
        }

        private int read() throws IOException {
            int c = lookahead();
            lookahead = -2;
            return c;
        }

        private int nextNonWhitespace() throws IOException {
            int c = lookahead();
            // Only the four JSON whitespace characters are skipped.
            while (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                read();
                c = lookahead();
            }
            return c;
        }

        /** Reads a quoted string, the opening quote being next. */
        private String readQuoted() throws IOException {
            // Discards the opening quote left in lookahead by peek.
            read();
            StringBuilder sb = new StringBuilder();
            while (true) {
                int c = read();
                if (c == -1)
                    throw syntaxError("Unterminated string");
                if (c == '"')
                    return sb.toString();
                if (c != '\\') {
                    sb.append((char) c);
                    continue;
                }
                c = read();
                switch (c) {
                    case '"': case '\\': case '/': sb.append((char) c); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u':
                        int code = 0;
                        for (int i = 0; i < 4; i++) {
                            // At the end of input read gives -1, whose digit value is -1, so a
                            // truncated escape fails here.
                            int digit = Character.digit(read(), 16);
                            if (digit < 0)
                                throw syntaxError("Invalid \\u escape");
                            code = code * 16 + digit;
                        }
                        sb.append((char) code);
                        break;
                    default:
                        throw syntaxError("Invalid escape");
                }
            }
        }

        /** Reads a number as written. */
        private String readLiteral() throws IOException {
            StringBuilder sb = new StringBuilder();
            int c = lookahead();
            // Takes the longest run of these characters without checking number grammar; only
            // nextInt parses the text, and nextString returns it as written.
            while (c == '-' || c == '+' || c == '.' || c == 'e' || c == 'E' || (c >= '0' && c <= '9')) {
                sb.append((char) read());
                c = lookahead();
            }
            return sb.toString();
        }

        private void readKeyword(String keyword) throws IOException {
            for (int i = 0; i < keyword.length(); i++) {
                // Fails on the first character that differs, e.g. "nul" at the end of input or
                // "tru e".
                if (read() != keyword.charAt(i))
                    throw syntaxError("Expected " + keyword);
            }
        }

        /**
         * Returned rather than thrown, so callers write "throw syntaxError(...)".
         */
        private IOException syntaxError(String message) {
            return new IOException("Malformed JSON: " + message);
        }
    }
}
