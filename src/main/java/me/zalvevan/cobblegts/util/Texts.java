/*
 * Converts &-style formatting codes to section-sign codes for chat text and strips section codes
 * again. Null input becomes empty.
 */
package me.zalvevan.cobblegts.util;

import net.minecraft.class_124;
import net.minecraft.class_2561;

public class Texts {
    public static class_2561 color(String s){
        String out = s == null ? "" : s;
        for(class_124 f : class_124.values()) {
            // Entries whose code char is '\0' are skipped, so only real codes are rewritten.
            if(f.method_36145() == '\0') continue;
            out = out.replace("&"+f.method_36145(), "\u00A7"+f.method_36145());
        }
        return class_2561.method_43470(out);
    }
    public static String strip(String s){ return s==null?"":s.replaceAll("§[0-9a-fk-or]",""); }
    /**
     * Returns the translated string itself, section codes included.
     */
    public static String msg(String s){ return color(s).getString(); }
}
