/*
 * Turns a whole byte array into a string; the conversion may throw UnsupportedEncodingException.
 */
package com.cydavik.kxusgui.codec;

import java.io.UnsupportedEncodingException;

interface ByteConverter {
    public String convert(byte[] bytes) throws UnsupportedEncodingException;

}
