// Stand-in for Minecraft's StringNbtReader: parses the SNBT of compounds, lists and strings.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class class_2522 {
    private final String s;
    private int i;

    private class_2522(String s) { this.s = s; }

    public static class_2487 method_10718(String snbt) throws CommandSyntaxException {
        class_2522 reader = new class_2522(snbt);
        NbtElement element = reader.value();
        reader.skipSpace();
        if (!(element instanceof class_2487 compound) || reader.i < snbt.length()) throw reader.error("Expected a compound");
        return compound;
    }

    private NbtElement value() throws CommandSyntaxException {
        skipSpace();
        if (peek() == '{') {
            class_2487 compound = new class_2487();
            i++;
            for (boolean first = true; !close('}', first); first = false) {
                skipSpace();
                String key = peek() == '"' || peek() == '\'' ? quoted() : word();
                expect(':');
                compound.method_10566(key, value());
            }
            return compound;
        }
        if (peek() == '[') {
            class_2499 list = new class_2499();
            i++;
            for (boolean first = true; !close(']', first); first = false) list.add(value());
            return list;
        }
        return class_2519.method_23256(peek() == '"' || peek() == '\'' ? quoted() : word());
    }

    /** True past the closing bracket; otherwise past the comma before any element but the first. */
    private boolean close(char bracket, boolean first) throws CommandSyntaxException {
        skipSpace();
        if (peek() == bracket) { i++; return true; }
        if (!first) expect(',');
        return false;
    }

    private String quoted() throws CommandSyntaxException {
        char quote = s.charAt(i++);
        StringBuilder out = new StringBuilder();
        for (char c; (c = peek()) != quote; i++) {
            if (c == '\\') { i++; c = peek(); }
            out.append(c);
        }
        i++;
        return out.toString();
    }

    private String word() throws CommandSyntaxException {
        int start = i;
        while (i < s.length() && String.valueOf(s.charAt(i)).matches("[A-Za-z0-9._+-]")) i++;
        if (start == i) throw error("Expected value");
        return s.substring(start, i);
    }

    private void expect(char c) throws CommandSyntaxException {
        skipSpace();
        if (peek() != c) throw error("Expected '" + c + "'");
        i++;
    }

    private char peek() throws CommandSyntaxException {
        if (i >= s.length()) throw error("Unexpected end of input");
        return s.charAt(i);
    }

    private void skipSpace() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

    private CommandSyntaxException error(String message) { return new CommandSyntaxException(message + " at position " + i + ": " + s); }
}
